// Stands in for the raster map tile server (server.arcgisonline.com .../MapServer/tile/{z}/{y}/{x}).
// Replacement used by tests and the start command only: a 256x256 PNG filled with a colour taken
// from z/x/y, with grid lines.
package stubs.web;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;
import stubs.web.WebStandIns.Reply;

final class Tiles {
    private Tiles() {}

    static Reply tile(String path) {
        String[] s = path.split("/");
        int z, y, x;
        try {
            z = Integer.parseInt(s[s.length - 3]);
            y = Integer.parseInt(s[s.length - 2]);
            x = Integer.parseInt(s[s.length - 1]);
        } catch (RuntimeException e) {
            return Reply.json(400, "{\"error\":{\"code\":400,\"message\":\"Invalid URL\"}}");
        }
        if (!path.contains("/tile/") || z < 0 || z > 23 || x < 0 || y < 0 || x >= 1 << z || y >= 1 << z)
            return Reply.json(404, "{\"error\":{\"code\":404,\"message\":\"Tile not found\"}}");
        System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor(((x * 7 + y * 13 + z * 29) % 36) / 36f, 0.25f, 0.95f));
        g.fillRect(0, 0, 256, 256);
        g.setColor(new Color(200, 200, 200));
        for (int i = 64; i < 256; i += 64) { g.drawLine(i, 0, i, 255); g.drawLine(0, i, 255, i); }
        g.setColor(new Color(90, 90, 90));
        g.drawRect(0, 0, 255, 255);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Reply(200, "image/png", out.toByteArray());
    }
}
