/*
 * Finds a navigation app's launcher icon in frames from a caller-supplied pixel supplier and
 * passes the icon's centre to the session's sendVolume call, paging through the app list when the
 * icon is not on the first screen. launchApp takes every frame through captureScreen, which
 * rescales to 800 px wide by the session's width value, so the fixed columns used elsewhere (720,
 * 740 to 790, 764) are in that scaled space. findIconCenter picks a detector by the app's ordinal:
 * a colour flood fill built on isTargetPixel, or findTemplate run against the two asset images the
 * constructor loads. waitForSteadyFrame, scrollUntilChanged and isSameFrame compare sampled green
 * channels between frames to pace launchApp after each press or swipe. hasLightStripe's result is
 * logged as "inicio" or "apps" and decides whether launchApp presses, continues or gives up.
 */
package app.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.util.ArrayList;

import app.bike.AndroidAutoSession;
import app.bike.ImageData;
import app.bike.NavigationApp;
import app.download.LicenseRemote;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Triple;
import kotlin.internal.ProgressionUtilKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgression;
import kotlin.ranges.RangesKt;

/**
 * The app's own role (kind 15) of the class R8 merged into app.launcher.AppDrawerFinder, moved
 * here: it finds a navigation app on the Android Auto screen shown on the dash (frames grabbed from
 * the mirror renderer) and taps it through the Android Auto session, opening the app list when
 * needed. Waze is found by its colour, Google Maps by the icon templates in the app's assets.
 */
public final class AppGridFinder {
    public final int kind;
    /**
     * Holds the grid template as ImageData, or null when the asset could not be read; it is
     * declared as Object, so findIconCenter casts it, and findTemplate treats a null template as
     * no match.
     */
    public Object primary;
    /**
     * Holds the rail template in the same way; findIconCenter tries it first, in the right-hand
     * columns from 740.
     */
    public Object secondary;

    /**
     * Both asset reads happen on every construction, so each instance decodes its own pair of
     * templates, which the static helpers then receive through their appDrawerFinder parameter.
     */
    public AppGridFinder(Context context) {
        this.kind = 15;
        Intrinsics.checkNotNullParameter(context, "context");
        this.primary = loadAssetBitmap(context, "aaicons/t_maps_grid.png");
        this.secondary = loadAssetBitmap(context, "aaicons/t_maps_rail.png");
    }

    // Grabs the current screen and rescales it to 800 px wide and the session's height.
    public static final ImageData captureScreen(int width, int height, Function0 backgroundTask, AppGridFinder appDrawerFinder, AndroidAutoSession session) {
        // The supplier yields a row-major pixel array of width × height, or null when no frame is
        // available; every caller treats a null result as a reason to stop.
        int[] pixels = (int[]) backgroundTask.invoke();
        if (pixels == null) {
            return null;
        }
        // A frame that already has the target size is passed through unscaled.
        if (width == 800 && height == session.width) {
            return new ImageData(width, height, pixels);
        }
        // Resampling is nearest-neighbour: each output pixel reads the source pixel at the
        // proportionally scaled position, and integer division rounds down. For a 1600×960 source
        // with a session width of 480, output row 10 reads source row 20, and output column 400
        // reads source column 800.
        int targetHeight = session.width;
        int[] scaled = new int[targetHeight * 800];
        for (int row = 0; row < targetHeight; row++) {
            int sourceRow = row * height / targetHeight;
            for (int col = 0; col < 800; col++) {
                scaled[row * 800 + col] = pixels[col * width / 800 + sourceRow * width];
            }
        }
        return new ImageData(800, targetHeight, scaled);
    }

    // Waits until two consecutive frames differ in fewer than 1% of the sampled pixels.
    public static final void waitForSteadyFrame(int width, int height, Function0 backgroundTask, AppGridFinder appDrawerFinder, AndroidAutoSession session) throws InterruptedException {
        // The first reference frame is taken after 300 ms. At most 12 polls 250 ms apart follow,
        // so the wait ends after about 3.3 s plus capture time even if the screen never settles.
        Thread.sleep(300L);
        ImageData previous = captureScreen(width, height, backgroundTask, appDrawerFinder, session);
        int attempt = 0;
        while (attempt < 12) {
            Thread.sleep(250L);
            ImageData current = captureScreen(width, height, backgroundTask, appDrawerFinder, session);
            // A failed capture ends the wait at once instead of retrying.
            if (current == null) {
                return;
            }
            // If the first reference frame was null, the comparison is skipped and current becomes
            // the reference for the next poll.
            if (previous != null) {
                // Only every 8th row and column is compared, on the green channel with a tolerance
                // of 24. The index is built from previous.width, so current must be laid out at
                // least as large as previous. An 800×480 frame gives 60 × 100 = 6000 samples.
                IntProgression rows = RangesKt.step(RangesKt.until(0, previous.height), 8);
                int row = rows.getFirst();
                int lastRow = rows.getLast();
                int rowStep = rows.getStep();
                int changed;
                int total;
                // An empty row progression (a zero-height frame) leaves both counts at 0, so the
                // under-1% test below fails and polling continues.
                if (rowStep > 0 && row <= lastRow || rowStep < 0 && lastRow <= row) {
                    changed = 0;
                    total = 0;
                    while (true) {
                        int frameWidth = previous.width;
                        IntProgression cols = RangesKt.step(RangesKt.until(0, frameWidth), 8);
                        int col = cols.getFirst();
                        int lastCol = cols.getLast();
                        int colStep = cols.getStep();
                        if (colStep > 0 && col <= lastCol || colStep < 0 && lastCol <= col) {
                            while (true) {
                                int index = row * frameWidth + col;
                                if (Math.abs((previous.pixels[index] >> 8 & 0xff) - (current.pixels[index] >> 8 & 0xff)) > 24) {
                                    changed++;
                                }
                                total++;
                                if (col == lastCol) {
                                    break;
                                }
                                col += colStep;
                            }
                        }
                        if (row == lastRow) {
                            break;
                        }
                        row += rowStep;
                    }
                } else {
                    changed = 0;
                    total = 0;
                }
                // This passes when under 1% of samples changed: with 6000 samples, at most 59 may
                // differ.
                if (changed * 100 < total) {
                    return;
                }
            }
            attempt++;
            previous = current;
        }
    }

    // True when fewer than 5% of the sampled pixels differ between both frames.
    public static boolean isSameFrame(ImageData before,
            ImageData after) {
        // Rows follow before.height, but columns stop at 719 whatever the frame width, so both
        // frames must be at least 720 wide. At 800 wide, the rightmost 80 columns, where
        // hasLightStripe looks, do not count.
        IntProgression rows = RangesKt.step(RangesKt.until(0, before.height), 8);
        int row = rows.getFirst();
        int lastRow = rows.getLast();
        int rowStep = rows.getStep();
        int changed;
        int total;
        if (rowStep > 0 && row <= lastRow || rowStep < 0 && lastRow <= row) {
            changed = 0;
            total = 0;
            while (true) {
                IntProgression cols = RangesKt.step(RangesKt.until(0, 720), 8);
                int col = cols.getFirst();
                int lastCol = cols.getLast();
                int colStep = cols.getStep();
                if (colStep > 0 && col <= lastCol || colStep < 0 && lastCol <= col) {
                    while (true) {
                        // Both frames are indexed with before.width, so they need the same layout.
                        int index = before.width * row + col;
                        if (Math.abs((before.pixels[index] >> 8 & 0xff) - (after.pixels[index] >> 8 & 0xff)) > 24) {
                            changed++;
                        }
                        total++;
                        if (col == lastCol) {
                            break;
                        }
                        col += colStep;
                    }
                }
                if (row == lastRow) {
                    break;
                }
                row += rowStep;
            }
        } else {
            changed = 0;
            total = 0;
        }
        // The frames count as the same when under 5% of samples differ: an 800×480 frame gives 60
        // rows × 90 columns = 5400 samples, so fewer than 270 may differ.
        return changed * 20 < total;
    }

    /**
     * Returns the icon centre in frame coordinates as a Pair of Integers, or null. Ordinal 0 uses
     * the colour flood fill and ignores railOnly. Ordinal 1 uses templates, and there railOnly
     * limits the search to the rail template. Any other ordinal throws
     * NoWhenBranchMatchedException.
     */
    public static final Pair findIconCenter(NavigationApp navigationApp, AppGridFinder appDrawerFinder, ImageData frame, boolean railOnly) {
        int ordinal = navigationApp.ordinal();
        int width = frame.width;
        switch (ordinal) {
            case 0: {
                // Flood-fills matching pixels on a 2 px grid and keeps the largest icon-sized blob.
                int height = frame.height;
                // visited covers every pixel, yet only even coordinates are ever marked, because
                // both the scan and the ±2 neighbour steps stay on the 2 px grid that starts at
                // (0,0).
                boolean[] visited = new boolean[width * height];
                ArrayList pending = new ArrayList<>();
                IntProgression rows = RangesKt.step(RangesKt.until(0, height), 2);
                int y = rows.getFirst();
                int lastY = rows.getLast();
                int stepY = rows.getStep();
                Triple best;
                if (stepY > 0 && y <= lastY || stepY < 0 && lastY <= y) {
                    best = null;
                    while (true) {
                        IntProgression cols = RangesKt.step(RangesKt.until(0, width), 2);
                        int x = cols.getFirst();
                        int lastX = cols.getLast();
                        int stepX = cols.getStep();
                        if (stepX > 0 && x <= lastX || stepX < 0 && lastX <= x) {
                            while (true) {
                                int start = y * width + x;
                                // Each unvisited matching grid point seeds a new blob. pending is
                                // used as a stack, so the fill runs depth-first, but it reaches
                                // the same set of points as any other order would.
                                if (!visited[start] && isTargetPixel(frame, x, y)) {
                                    pending.clear();
                                    pending.add(Integer.valueOf(start));
                                    visited[start] = true;
                                    int maxY = y;
                                    int minY = maxY;
                                    int maxX = x;
                                    int minX = maxX;
                                    int count = 0;
                                    while (!pending.isEmpty()) {
                                        Object removeAt = pending.remove(pending.size() - 1);
                                        Intrinsics.checkNotNullExpressionValue(removeAt, "removeAt(...)");
                                        int intValue = ((Number) removeAt).intValue();
                                        int pixelX = intValue % width;
                                        int pixelY = intValue / width;
                                        count++;
                                        if (pixelX < minX) {
                                            minX = pixelX;
                                        }
                                        if (pixelX > maxX) {
                                            maxX = pixelX;
                                        }
                                        if (pixelY < minY) {
                                            minY = pixelY;
                                        }
                                        if (pixelY > maxY) {
                                            maxY = pixelY;
                                        }
                                        // Neighbours lie 2 px away, matching the scan grid, so a
                                        // one-pixel line of another colour at odd coordinates
                                        // never splits a blob: only grid points are tested.
                                        Pair[] neighbours = new Pair[4];
                                        neighbours[0] = new Pair(Integer.valueOf(pixelX + 2), Integer.valueOf(pixelY));
                                        neighbours[1] = new Pair(Integer.valueOf(pixelX - 2), Integer.valueOf(pixelY));
                                        neighbours[2] = new Pair(Integer.valueOf(pixelX), Integer.valueOf(pixelY + 2));
                                        neighbours[3] = new Pair(Integer.valueOf(pixelX), Integer.valueOf(pixelY - 2));
                                        for (int n = 0; n < 4; n++) {
                                            Pair neighbour = neighbours[n];
                                            int neighbourX = ((Number) neighbour.getFirst()).intValue();
                                            int neighbourY = ((Number) neighbour.getSecond()).intValue();
                                            if (neighbourX >= 0 && neighbourX < width && neighbourY >= 0 && neighbourY < height) {
                                                int neighbourIndex = (neighbourY * width) + neighbourX;
                                                if (!visited[neighbourIndex] && isTargetPixel(frame, neighbourX, neighbourY)) {
                                                    visited[neighbourIndex] = true;
                                                    pending.add(Integer.valueOf(neighbourIndex));
                                                }
                                            }
                                        }
                                    }
                                    // The extents come from the bounding box. count counts grid
                                    // points, each standing for about 4 real pixels, so count >
                                    // 120 means roughly 480 px or more of matching area.
                                    int blobWidth = maxX - minX;
                                    int blobHeight = maxY - minY;
                                    // A blob qualifies with more than 120 points and a bounding
                                    // box of 26 to 109 px each way; among qualifying blobs the
                                    // largest count wins, and on a tie the earlier blob is kept. A
                                    // solid 60×60 matching square at an even origin gives 900
                                    // points and extents of 58, so it qualifies; a 20×200 bar
                                    // fails on its width extent of 18.
                                    if (count > 120 && 26 <= blobWidth && (blobWidth < 110 && 26 <= blobHeight && blobHeight < 110
                                            && (best == null || count > ((Number) best.getFirst()).intValue()))) {
                                        // The centre is the middle of the bounding box, rounded
                                        // down, not the weighted centroid of the points.
                                        best = new Triple(count, (minX + maxX) / 2, (minY + maxY) / 2);
                                    }
                                }
                                if (x == lastX) {
                                    break;
                                }
                                x += stepX;
                            }
                        }
                        if (y == lastY) {
                            break;
                        }
                        y += stepY;
                    }
                } else {
                    best = null;
                }
                if (best != null) {
                    return new Pair(best.getSecond(), best.getThird());
                }
                break;
            }
            case 1: {
                // The rail template is tried in columns 740 up to the frame's right edge, with an
                // average tolerance of 24 per channel. Only when railOnly is false is the grid
                // template tried as well, over columns 0 to 730 with a looser 28.
                Pair found = findTemplate(frame, (ImageData) appDrawerFinder.secondary, 740, 24, width);
                if (found == null) {
                    if (railOnly) {
                        // break falls through to the null return after the switch.
                        break;
                    }
                    found = findTemplate(frame, (ImageData) appDrawerFinder.primary, 0, 28, 730);
                }
                return found;
            }
            default:
                throw new NoWhenBranchMatchedException();
        }
        return null;
    }

    // Looks for a run of at least 18 near-white pixels in the bottom-right strip.
    public static boolean hasLightStripe(ImageData frame) {
        // The rows scanned run from 62 above the bottom up to 21 above it, clamped to 0 for short
        // frames; 480 rows give rows 418 to 459. Columns 740 to 789 require a frame at least 790
        // wide.
        int row = frame.height - 62;
        if (row < 0) {
            row = 0;
        }
        int endRow = frame.height - 20;
        int longest = 0;
        for (; row < endRow; row++) {
            // run restarts on each row, so a stripe must be horizontal within one row, while
            // longest carries over from row to row.
            int run = 0;
            for (int col = 740; col < 790; col++) {
                int frameWidth = frame.width;
                int[] pixels = frame.pixels;
                // All three channels must exceed 190: (200,200,200) extends the run, while
                // (255,255,180) breaks it.
                if ((pixels[row * frameWidth + col] >> 16 & 0xff) > 190 && (pixels[row * frameWidth + col] >> 8 & 0xff) > 190
                        && (pixels[frameWidth * row + col] & 0xff) > 190) {
                    if (++run > longest) {
                        longest = run;
                    }
                } else {
                    run = 0;
                }
            }
        }
        return longest >= 18;
    }

    // Matches the light blue colour of the searched icon.
    public static boolean isTargetPixel(ImageData frame, int x, int y) {
        int frameWidth = frame.width;
        int[] pixels = frame.pixels;
        int red = (pixels[(y * frameWidth) + x] >> 16) & 255;
        int green = (pixels[(y * frameWidth) + x] >> 8) & 255;
        int blue = pixels[(y * frameWidth) + x] & 255;
        // Examples: (80,180,230) matches, since 230 − 80 = 150; (110,200,225) matches, with a
        // difference of 115; (110,200,215) fails on blue; (250,250,250) fails on red.
        if (red >= 120 || green <= 170 || blue <= 220 || blue - red <= 110) {
            return false;
        }
        return true;
    }

    // Loads an asset image as ARGB pixels; returns null when it cannot be read.
    public static ImageData loadAssetBitmap(Context context, String str) {
        Object result;
        try {
            // decodeStream returns null for data it cannot decode; the getWidth call below then
            // throws and, like a missing asset, lands in the outer catch.
            InputStream open = context.getAssets().open(str);
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(open);
            } catch (Throwable th) {
                // The stream is closed on both paths, and a throwable from the decode is rethrown
                // after closing.
                CloseableKt.closeFinally(open, th);
                throw th;
            }
            CloseableKt.closeFinally(open, null);
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            result = new ImageData(bitmap.getWidth(), bitmap.getHeight(), pixels);
        } catch (Throwable th) {
            // Because Throwable is caught, every failure, errors included, turns into a Result
            // failure, which the return maps to null.
            result = ResultKt.createFailure(th);
        }
        return (ImageData) (!(result instanceof Result.Failure) ? result : null);
    }

    // Slides the template over the frame on a 2 px grid and returns the centre of the best match.
    public static Pair findTemplate(ImageData frame, ImageData imageData, int startX, int maxAverage, int endX) {
        // A missing template means no match.
        if (imageData == null) {
            return null;
        }
        int templateHeight = imageData.height;
        // Only every second row and column of the template is compared, on all three channels, so
        // sampleCount is the number of channel differences summed into one position's score. A
        // 40×40 template gives 20 × 20 × 3 = 1200.
        int sampledRows = (templateHeight + 1) / 2;
        int templateWidth = imageData.width;
        int sampleCount = (templateWidth + 1) / 2 * sampledRows * 3;
        int maxY = frame.height - templateHeight;
        int row = 0;
        // Positions also step by 2 on both axes, with y running from 0 to the last even value at
        // which the template still fits. A template taller than the frame gives a negative lastY,
        // and no position is scored.
        int lastY = ProgressionUtilKt.getProgressionLastElement(0, maxY, 2);
        int bestScore = Integer.MAX_VALUE;
        int bestX;
        int bestY;
        if (lastY >= 0) {
            bestX = 0;
            bestY = 0;
            int y = 0;
            while (true) {
                int frameWidth = frame.width;
                // x runs from startX in steps of 2 to the last value at which the template still
                // ends before min(endX, frame width). When startX lies past that value, the whole
                // row of positions is skipped.
                int lastX = ProgressionUtilKt.getProgressionLastElement(startX, Math.min(endX, frameWidth) - templateWidth, 2);
                if (startX <= lastX) {
                    int x = startX;
                    while (true) {
                        int score = 0;
                        // row is reset only on moving to the next position, because an early break
                        // leaves it partway down the template. A position cut short this way
                        // already scores above bestScore, so it never replaces the best.
                        for (; row < templateHeight; row += 2) {
                            int base = (y + row) * frameWidth + x;
                            for (int col = 0; col < templateWidth; col += 2) {
                                int framePixel = frame.pixels[base + col];
                                int templatePixel = imageData.pixels[row * templateWidth + col];
                                int redDiff = Math.abs((framePixel >> 16 & 0xff) - (templatePixel >> 16 & 0xff));
                                int redGreenDiff = Math.abs((framePixel >> 8 & 0xff) - (templatePixel >> 8 & 0xff)) + redDiff;
                                score += Math.abs((framePixel & 0xff) - (templatePixel & 0xff)) + redGreenDiff;
                            }
                            // Already worse than the best position: stop early.
                            if (score > bestScore) {
                                break;
                            }
                        }
                        if (score < bestScore) {
                            // The stored point is the centre of the placed template, so callers
                            // get the middle of the match, not its top-left corner.
                            bestX = templateWidth / 2 + x;
                            bestY = templateHeight / 2 + y;
                            bestScore = score;
                        }
                        if (x == lastX) {
                            break;
                        }
                        x += 2;
                        row = 0;
                    }
                }
                if (y == lastY) {
                    break;
                }
                y += 2;
                row = 0;
            }
        } else {
            bestX = 0;
            bestY = 0;
        }
        Pair pair;
        // The integer average per channel difference must be below maxAverage. With 1200 samples
        // and a tolerance of 24, bestScore must stay under 28800, since 28799 / 1200 = 23. If no
        // position was scored, bestScore is still Integer.MAX_VALUE and fails any ordinary
        // tolerance.
        if (bestScore / sampleCount < maxAverage) {
            Integer centerX = bestX;
            Integer centerY = bestY;
            pair = new Pair(centerX, centerY);
        } else {
            pair = null;
        }
        return pair;
    }

    // Waits for the screen to move away from the given frame, then for it to settle.
    public static final void scrollUntilChanged(AppGridFinder appDrawerFinder, Function0 backgroundTask, int width, int height, AndroidAutoSession androidAutoSession, ImageData before) throws InterruptedException {
        // Polls up to 12 times, 250 ms apart, until isSameFrame reports a difference from before.
        // If the screen never changes, the settle wait still runs after the last poll; a failed
        // capture returns without it.
        for (int attempt = 0; attempt < 12; attempt++) {
            Thread.sleep(250L);
            ImageData current = captureScreen(width, height, backgroundTask, appDrawerFinder, androidAutoSession);
            if (current == null) {
                return;
            }
            if (!isSameFrame(before, current)) {
                break;
            }
        }
        waitForSteadyFrame(width, height, backgroundTask, appDrawerFinder, androidAutoSession);
    }

    /**
     * Blocks the calling thread through sleeps and polls. It returns true once a centre has been
     * passed to aa.sendVolume, and false when a capture fails, the list does not open, the stripe
     * check fails, or the icon is not found on any page.
     */
    public boolean launchApp(AndroidAutoSession aa, Function0 backgroundTask, int width, int height, NavigationApp app, Function1 statusTracker) {
        try {
            Intrinsics.checkNotNullParameter(aa, "aa");
            Intrinsics.checkNotNullParameter(app, "app");
            ImageData frame = captureScreen(width, height, backgroundTask, this, aa);
            if (frame == null) {
                return false;
            }
            // onHome only picks the label for the log line; the stripe is checked again on fresh
            // frames further down.
            boolean onHome = hasLightStripe(frame);
            String appsLabel = "apps";
            String bottomLabel = onHome ? "inicio" : "apps";
            LicenseRemote.logInfo("AaLauncher", app + " inicio: abajo=" + bottomLabel + " " + frame.width + "x" + frame.height + " " + width + "x" + height);
            // The rail-only pass runs first, so a rail match is preferred to a grid match. For
            // ordinal 0 both calls run the same flood fill.
            Pair found = findIconCenter(app, this, frame, true);
            if (found != null) {
                aa.sendVolume(((Number) found.getFirst()).intValue(), ((Number) found.getSecond()).intValue());
                return true;
            }
            Pair foundAnywhere = findIconCenter(app, this, frame, false);
            if (foundAnywhere != null) {
                aa.sendVolume(((Number) foundAnywhere.getFirst()).intValue(), ((Number) foundAnywhere.getSecond()).intValue());
                return true;
            }
            // statusTracker receives a message before the slower list search starts.
            statusTracker.invoke("Buscando en las apps\u2026");
            int attempt = 0;
            int screenHeight;
            // Up to two passes press at (764, aa.width − 41) while the current frame shows the
            // stripe, each press followed by a wait and a fresh frame. screenHeight is reloaded
            // from aa.width on every pass, so the − 41 does not accumulate: with aa.width 480 each
            // press lands at (764, 439).
            while (true) {
                screenHeight = aa.width;
                if (attempt >= 2) {
                    break;
                }
                if (hasLightStripe(frame)) {
                    screenHeight -= 41;
                    aa.sendVolume(764, screenHeight);
                    scrollUntilChanged(this, backgroundTask, width, height, aa, frame);
                    frame = captureScreen(width, height, backgroundTask, this, aa);
                    if (frame == null) {
                        return false;
                    }
                    LicenseRemote.logInfo("AaLauncher", "a inicio: abajo=".concat(hasLightStripe(frame) ? "inicio" : "apps"));
                }
                attempt++;
            }
            // If the stripe is still there after both passes, the search gives up.
            if (hasLightStripe(frame)) {
                return false;
            }
            // This press is checked by comparing frames below; if the frame is unchanged, it is
            // repeated once after 800 ms before the method gives up.
            aa.sendVolume(764, screenHeight - 41);
            scrollUntilChanged(this, backgroundTask, width, height, aa, frame);
            ImageData opened = captureScreen(width, height, backgroundTask, this, aa);
            if (opened == null) {
                return false;
            }
            if (isSameFrame(frame, opened)) {
                LicenseRemote.logInfo("AaLauncher", "la lista de apps no se abri\u00f3, reintento");
                Thread.sleep(800L);
                aa.sendVolume(764, screenHeight - 41);
                scrollUntilChanged(this, backgroundTask, width, height, aa, frame);
                opened = captureScreen(width, height, backgroundTask, this, aa);
                if (opened == null) {
                    return false;
                }
                if (isSameFrame(frame, opened)) {
                    LicenseRemote.logInfo("AaLauncher", "la lista de apps no se abri\u00f3");
                    return false;
                }
            }
            LicenseRemote.logInfo("AaLauncher", "tras abrir lista: abajo=".concat(hasLightStripe(opened) ? "inicio" : appsLabel));
            // The opened list must show the stripe; otherwise the method returns false.
            if (!hasLightStripe(opened)) {
                return false;
            }
            // Three swipes 300 ms apart, with arguments 80 and screenHeight − 40, are followed by
            // a single settle wait; no frame is examined between them.
            for (int swipe = 0; swipe < 3; swipe++) {
                aa.swipe(80, screenHeight - 40);
                Thread.sleep(300L);
            }
            waitForSteadyFrame(width, height, backgroundTask, this, aa);
            // Up to four pages are searched, each followed by a swipe with arguments screenHeight
            // − 60 and 100 and a wait for the screen to change. Counting the capture after the
            // loop, five frames are searched in all.
            for (int page = 0; page < 4; page++) {
                ImageData pageFrame = captureScreen(width, height, backgroundTask, this, aa);
                if (pageFrame == null) {
                    return false;
                }
                Pair icon = findIconCenter(app, this, pageFrame, false);
                if (icon != null) {
                    int iconX = ((Number) icon.getFirst()).intValue();
                    int iconY = ((Number) icon.getSecond()).intValue();
                    LicenseRemote.logInfo("AaLauncher", "encontrado en " + iconX + "," + iconY);
                    aa.sendVolume(iconX, iconY);
                    return true;
                }
                LicenseRemote.logInfo("AaLauncher", "bajo la lista (" + page + ")");
                aa.swipe(screenHeight - 60, 100);
                scrollUntilChanged(this, backgroundTask, width, height, aa, pageFrame);
            }
            ImageData lastFrame = captureScreen(width, height, backgroundTask, this, aa);
            if (lastFrame == null) {
                return false;
            }
            Pair icon = findIconCenter(app, this, lastFrame, false);
            if (icon != null) {
                aa.sendVolume(((Number) icon.getFirst()).intValue(), ((Number) icon.getSecond()).intValue());
                return true;
            }
            LicenseRemote.logInfo("AaLauncher", "no encontr\u00e9 " + app);
            return false;
        } catch (Throwable undeclared) {
            // Any throwable, including the InterruptedException from the sleeps, is rethrown
            // unchanged through rethrow, so that checked exception escapes although launchApp
            // declares none.
            throw rethrow(undeclared);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the compiler accepts the call
        // without a checked-exception declaration, and the erased cast leaves the original
        // throwable intact. The RuntimeException return type lets callers write throw rethrow(...)
        // to end the path for the compiler, though the method never returns.
        throw (T) thrown;
    }
}
