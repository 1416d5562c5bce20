/*
 * Draws one navigation frame into a new ARGB bitmap, and separately draws the vehicle-only layer
 * onto a widget canvas. renderMap first lays down the map layer. That is a waiting message, a
 * prebuilt overview image scaled to fit, or Web Mercator tiles from TileCache rotated about the
 * rider's point by the bearing, with the route ahead drawn over them. It then translates into a
 * pane and adds the maneuver banner and ETA card or a clock card, then the vehicle info cards,
 * warnings and RPM gauge. All paints are shared fields changed during drawing, so applyTheme runs
 * first in both entry points, and text sizes are set right before each measure.
 */
package app.map.grab;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import app.geocoding.LatLng2;
import app.geocoding.Maneuver;
import app.geocoding.Maneuver2;
import app.geocoding.NavState;
import app.sidesheet.MapUtils;
import app.dashride.util.DashRideUtils;
import protocol.VehicleData;
import app.cache.TileCache;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import kotlin.collections.ArraysKt;

public final class MapOverlayRenderer {
	/**
	 * Route stroke colour; the darker variant goes on routeOutlinePaint, and recalc_red fills the
	 * off-route chip.
	 */
	private static final int nav_route = Color.rgb( 66, 133, 244);
	private static final int nav_route_dark = Color.rgb( 25, 103, 210);
	private static final int recalc_red = Color.rgb( 217, 48,  37);

	public final TileCache tileCache;
	/**
	 * Shared 24-hour formatter for the ETA arrival time and the clock card; it uses the device's
	 * default locale.
	 */
	public final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

	/**
	 * Overwritten by every renderMap call with MapSettings.current.zoom rounded and clamped to
	 * 12..19, and the tile math reads it from there.
	 */
	public int zoom = 17;
	public final int accentColor;

	// Paints
	public final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	/**
	 * Applied to every map tile; its colour matrix is built at the end of the constructor.
	 */
	public final Paint desaturatePaint;
	public final Paint routePaint;
	public final Paint routeOutlinePaint;
	public final Paint accentPaint;
	public final Paint markerFillPaint;
	public final Paint markerStrokePaint;
	public final Paint accuracyPaint;
	public final Paint shadowPaint;
	public final Paint cardFillPaint;
	public final Paint dashPaint;

	public final TextPaint bigValuePaint;
	public final TextPaint unitTextPaint;
	public final TextPaint titlePaint;
	public final TextPaint secondaryTextPaint;
	public final TextPaint greenTextPaint;
	public final TextPaint centerTextPaint;
	public final TextPaint attributionPaint;
	public final TextPaint chipTextPaint;
	/**
	 * Its colour is set per warning chip just before each chip is drawn.
	 */
	public final Paint chipFillPaint;

	public final TextPaint labelPaint;
	public final TextPaint valuePaint;
	public final TextPaint rpmValuePaint;
	public final TextPaint rpmLabelPaint;
	public final Paint arcPaint;
	public final Paint segmentPaint;

	public MapOverlayRenderer(TileCache tileCache) {
		this.tileCache = tileCache;
		accentColor = Color.rgb(26, 115, 232);

		routePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		routePaint.setColor(nav_route);
		routePaint.setStyle(Paint.Style.STROKE);
		routePaint.setStrokeWidth(12f);
		routePaint.setStrokeCap(Paint.Cap.ROUND);
		routePaint.setStrokeJoin(Paint.Join.ROUND);

		// The copy keeps the round caps, joins and stroke style. It is 5 px wider, so when drawn
		// first beneath routePaint it leaves a 2.5 px dark rim on each side of the route.
		routeOutlinePaint = new Paint(routePaint);
		routeOutlinePaint.setColor(nav_route_dark);
		routeOutlinePaint.setStrokeWidth(17f);

		markerFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		markerFillPaint.setColor(accentColor);

		markerStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		markerStrokePaint.setColor(Color.WHITE);
		markerStrokePaint.setStyle(Paint.Style.STROKE);
		markerStrokePaint.setStrokeWidth(5f);

		accuracyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Alpha 60 of 255 keeps the accuracy halo translucent over the map.
		accuracyPaint.setColor(Color.argb(60, 26, 115, 232));

		accentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		accentPaint.setColor(accentColor);

		shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		shadowPaint.setColor(Color.argb(70, 0, 0, 0));

		dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		dashPaint.setColor(Color.rgb(255, 64, 129));
		dashPaint.setStyle(Paint.Style.STROKE);
		dashPaint.setStrokeWidth(4f);
		// Pink dashes, 14 px on and 10 px off, used for the outline of the margin area at the end
		// of renderMap.
		dashPaint.setPathEffect(new DashPathEffect(new float[]{14, 10}, 0));

		cardFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		cardFillPaint.setColor(Color.WHITE);

		Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setColor(Color.WHITE);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(11f);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);

		Paint circleStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		circleStroke.setColor(Color.WHITE);

		bigValuePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		bigValuePaint.setColor(Color.WHITE);
		bigValuePaint.setTextSize(40f);
		bigValuePaint.setTypeface(Typeface.DEFAULT_BOLD);

		unitTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		unitTextPaint.setColor(Color.WHITE);
		unitTextPaint.setTextSize(27f);
		unitTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

		titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		titlePaint.setColor(Color.rgb(32, 33, 36));
		titlePaint.setTextSize(24f);
		titlePaint.setTypeface(Typeface.DEFAULT_BOLD);

		secondaryTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		secondaryTextPaint.setColor(Color.rgb(95, 99, 104));
		secondaryTextPaint.setTextSize(22f);

		greenTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		greenTextPaint.setColor(Color.rgb(24, 128, 56));
		greenTextPaint.setTextSize(24f);
		greenTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

		centerTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		centerTextPaint.setColor(Color.rgb(60, 64, 67));
		centerTextPaint.setTextSize(30f);
		centerTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		centerTextPaint.setTextAlign(Paint.Align.CENTER);

		attributionPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		attributionPaint.setColor(Color.argb(150, 60, 64, 67));
		attributionPaint.setTextSize(12f);
		attributionPaint.setTextAlign(Paint.Align.RIGHT);

		// Paints del dashride
		chipTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		chipTextPaint.setColor(Color.WHITE);
		chipTextPaint.setTextSize(24f);
		chipTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

		chipFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		// Label, value and both rpm paints get no colour here; drawInfoCards and drawRpmGauge copy
		// colours from the themed text paints before each draw.
		labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		labelPaint.setTextSize(15f);
		labelPaint.setTypeface(Typeface.DEFAULT_BOLD);

		valuePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		valuePaint.setTextSize(25f);
		valuePaint.setTypeface(Typeface.DEFAULT_BOLD);

		rpmValuePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		rpmValuePaint.setTextSize(46f);
		rpmValuePaint.setTypeface(Typeface.DEFAULT_BOLD);
		// drawRpmGauge treats CENTER alignment and size 46 as the resting state of this paint and
		// puts them back after changing them.
		rpmValuePaint.setTextAlign(Paint.Align.CENTER);

		rpmLabelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		rpmLabelPaint.setTextSize(15f);
		rpmLabelPaint.setTypeface(Typeface.DEFAULT_BOLD);
		rpmLabelPaint.setTextAlign(Paint.Align.CENTER);

		arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeCap(Paint.Cap.ROUND);

		segmentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		desaturatePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		ColorMatrix colorMatrix = new ColorMatrix();
		// Saturation is cut to a quarter first, and postConcat then applies the brightness matrix
		// to that result.
		colorMatrix.setSaturation(0.25f);
		float brightness = 0.82f;
		// Each channel becomes 0.82 * c + 51.9 (45.9 + 6), so black maps to about 52 and 255 would
		// reach about 261 before clamping: tiles come out lifted and low in contrast.
		float offset = (1 - brightness) * 255f + 6;
		ColorMatrix brightMatrix = new ColorMatrix(new float[]{
				brightness, 0, 0, 0, offset,
				0, brightness, 0, 0, offset,
				0, 0, brightness, 0, offset,
				0, 0, 0, 1, 0
		});
		colorMatrix.postConcat(brightMatrix);
		desaturatePaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
	}

	/**
	 * Only these five shared paints switch. drawRpmGauge infers the light theme from cardFillPaint
	 * being exactly white, so this call must come before it.
	 */
	public final void applyTheme(boolean night) {
		cardFillPaint.setColor(night ? Color.rgb(48, 49, 52) : Color.WHITE);
		titlePaint.setColor(night ? Color.rgb(232, 234, 237) : Color.rgb(32, 33, 36));
		secondaryTextPaint.setColor(night ? Color.rgb(189, 193, 198) : Color.rgb(95, 99, 104));
		greenTextPaint.setColor(night ? Color.rgb(129, 201, 149) : Color.rgb(24, 128, 56));
		accentPaint.setColor(night ? Color.rgb(25, 103, 210) : accentColor);
	}

	/**
	 * Gives the Web Mercator pixel row for 256 px tiles. The world is 256 * 2^zoom pixels tall and
	 * latitude 0 lands at half of that, e.g. 128 * 131072 = 16777216 at zoom 17; northern
	 * latitudes give smaller values.
	 */
	public static double mercatorY(int zoom, double lat) {
		double latRad = Math.toRadians(lat);
		double y = Math.log(Math.tan(latRad) + 1 / Math.cos(latRad));
		return (1 - y / Math.PI) / 2 * 256 * (1 << zoom);
	}

	// Dibuja las tarjetas de datos del vehículo y los avisos.
	// Cada caja usa el ancho de su contenido.
	public final void drawInfoCards(Canvas canvas, float width, VehicleData vd, MapSettings s) {
		// Las tarjetas van a la derecha salvo que el banner de indicaciones
		// esté arriba a la derecha.
		boolean right = !(s.bannerRight && !s.bannerBottom);
		// Cards stack downward from y = 12 and go on the right unless the banner sits top-right
		// (bannerRight without bannerBottom). y then carries on, so warning chips start below the
		// data bar.
		float y = 12;
		if (s.dataBox) {
			// Only readings that are present get a cell, so the bar shrinks, and it is skipped
			// entirely when there is no data; each Pair is (label, formatted value).
			List<Pair> cells = new ArrayList<>();
			if (vd.voltage != null)
				cells.add(new Pair("BAT", String.format("%.1f V", vd.voltage.floatValue())));
			// The odometer is truncated to whole km and grouped with the default locale's
			// separator.
			if (vd.odometerKm != null)
				cells.add(new Pair("ODO", String.format("%,d km", (int) vd.odometerKm.floatValue())));
			if (vd.tripAKm != null)
				cells.add(new Pair("TRIP A", String.format("%.1f", vd.tripAKm.floatValue())));
			if (!cells.isEmpty()) {
				// Ancho de cada celda según su contenido; total = suma de celdas.
				ArrayList<Float> cellWidths = new ArrayList<>();
				// Each cell is as wide as its wider line plus 22 px. E.g. cells of 80, 110 and 70
				// px sum to 260, making the bar 274 px wide; on the right it spans width-286 to
				// width-12.
				for (Pair cell : cells)
					cellWidths.add(Math.max(labelPaint.measureText((String) cell.getFirst()),
							valuePaint.measureText((String) cell.getSecond())) + 22f);
				float cw = 0;
				for (float v : cellWidths) cw += v;
				float barWidth = cw + 14;
				RectF bar;
				if (right)
					bar = new RectF(width - 12 - barWidth, y, width - 12, y + 62);
				else
					bar = new RectF(12, y, 12 + barWidth, y + 62);
				// The shadow is the same rounded rect offset 1 px right and 3 px down, drawn
				// before the card so the card covers all but its lower and right edges.
				canvas.drawRoundRect(new RectF(bar.left + 1, bar.top + 3,
						bar.right + 1, bar.bottom + 3), 16, 16, shadowPaint);
				canvas.drawRoundRect(bar, 16, 16, cardFillPaint);
				// The label and value paints carry no theme colour of their own, so they copy the
				// current secondary and title colours each time.
				labelPaint.setColor(secondaryTextPaint.getColor());
				valuePaint.setColor(titlePaint.getColor());
				float x = bar.left + 14;
				for (int i = 0; i < cells.size(); i++) {
					Pair cell = cells.get(i);
					canvas.drawText((String) cell.getFirst(), x, bar.top + 22, labelPaint);
					canvas.drawText((String) cell.getSecond(), x, bar.top + 50, valuePaint);
					x += cellWidths.get(i);
				}
				// The next block starts 10 px under the 62 px bar, i.e. at y = 84 when the bar is
				// at the top.
				y = bar.bottom + 10;
			}
		}
		// Warning chips require s.alerts, while the data bar above does not.
		if (!s.alerts)
			return;
		for (Object o : buildWarnings(vd)) {
			Pair alert = (Pair) o;
			String text = (String) alert.getFirst();
			int color = ((Number) alert.getSecond()).intValue();
			float tw = chipTextPaint.measureText(text);
			// Chip width is the text plus 16 px on each side. Chips are 44 px tall with 8 px
			// between them, and the text baseline sits 13 px above the chip bottom.
			float chipWidth = tw + 32;
			RectF chip = right
					? new RectF(width - 12 - chipWidth, y, width - 12, y + 44)
					: new RectF(12, y, 12 + chipWidth, y + 44);
			chipFillPaint.setColor(color);
			canvas.drawRoundRect(new RectF(chip.left + 1, chip.top + 3, chip.right + 1, chip.bottom + 3),
					22, 22, shadowPaint);
			canvas.drawRoundRect(chip, 22, 22, chipFillPaint);
			canvas.drawText(text, chip.left + 16, chip.bottom - 13, chipTextPaint);
			y = chip.bottom + 8;
		}
	}

	// Tacómetro circular o barra de RPM. Posición según el banner
	// y el modo de visualización.
	public final void drawRpmGauge(Canvas canvas, float width, float height, VehicleData vd,
	                          MapSettings s, NavState nav, boolean widget) {
		// Nothing is drawn while rpm is unknown; negative values are shown as 0.
		Integer rpmValue = vd.rpm;
		if (rpmValue == null)
			return;
		int rpm = rpmValue < 0 ? 0 : rpmValue;
		// The scale tops out at 10000 rpm: 7500 gives ratio 0.75, and anything above 10000 stays
		// at 1.
		float ratio = RangesKt.coerceIn(rpm / 10_000f, 0, 1);
		// Color base según el tema, usado por arcos/barras apagadas.
		boolean light = cardFillPaint.getColor() == Color.WHITE;
		// The unlit track colour depends on whether applyTheme left the card fill white.
		int track = light ? Color.rgb(218, 220, 224) : Color.rgb(78, 82, 90);
		boolean stopped = rpm == 0;
		rpmValuePaint.setColor(stopped ? secondaryTextPaint.getColor() : titlePaint.getColor());
		rpmLabelPaint.setColor(secondaryTextPaint.getColor());
		// GERMANY grouping uses a dot, so 7500 prints as 7.500; a stopped engine shows -- in the
		// secondary colour.
		String rpmText = stopped ? "--" : String.format(Locale.GERMANY, "%,d", rpm);
		// Mode 1 is the circular gauge. Any other mode reaching here draws the bar, and both
		// callers skip mode 0.
		int mode = s.gauge;
		// Modo 1: tacómetro circular en la primera esquina libre.
		if (mode == 1) {
			// Cada esquina es un par (abajo, derecha).
			boolean bannerBottom = s.bannerBottom;
			boolean bannerRight = s.bannerRight;
			// Corners are (bottom, right) Pairs, and since kotlin Pair is a data class, contains
			// matches by value. The info-card corner mirrors the right flag of drawInfoCards and
			// is reserved when the data box is on or any warning exists.
			Set<Pair> occupied = new LinkedHashSet<>();
			// Tarjetas de datos y avisos: arriba, en el lado que usa drawInfoCards.
			if (s.dataBox || !buildWarnings(vd).isEmpty())
				occupied.add(new Pair(false, !bannerRight || bannerBottom));
			// With navigation, the banner corner is taken. The ETA corner follows the same rule
			// renderMap uses: top only when the banner is at the bottom on the same side. Without
			// navigation, the clock takes top-left, except in widget mode where no clock is drawn.
			if (nav != null) {
				// Banner de indicaciones.
				occupied.add(new Pair(bannerBottom, bannerRight));
				// Tarjeta de llegada.
				if (s.showEta)
					occupied.add(new Pair(
							!bannerBottom || (bannerRight != s.etaRight), s.etaRight));
			}
			else if (!widget) {
				// Cabecera de hora arriba a la izquierda.
				occupied.add(new Pair(false, false));
			}
			// Preference order is bottom-right, bottom-left, top-left, top-right. E.g. a top-left
			// banner with the data box on occupies top-left and top-right, so the gauge goes
			// bottom-right.
			List<Pair> corners = new ArrayList<>();
			corners.add(new Pair(true, true));
			corners.add(new Pair(true, false));
			corners.add(new Pair(false, false));
			corners.add(new Pair(false, true));
			Pair corner = null;
			for (Pair c : corners)
				if (!occupied.contains(c)) {
					corner = c;
					break;
				}
			// Todas ocupadas: el tacómetro se pone abajo a la derecha.
			if (corner == null)
				corner = new Pair(true, true);
			// The dial is 124 px with a 68 px backing disc, centred 76 px from the chosen edges,
			// so the disc stays 8 px clear of them.
			float size = 124f;
			float outerRadius = size / 2 + 6;
			float cx = (Boolean) corner.getSecond() ? width - 14 - size / 2 : size / 2 + 14;
			float cy = (Boolean) corner.getFirst() ? height - 14 - size / 2 : size / 2 + 14;
			Paint shadow = shadowPaint;
			canvas.drawCircle(cx + 1, cy + 3, outerRadius, shadow);
			canvas.drawCircle(cx, cy, outerRadius, cardFillPaint);
			// The ring radius is 62 - 8 = 54 px.
			float inset = 8;
			RectF ringRect = new RectF(cx - size / 2 + inset, cy - size / 2 + inset,
					cx + size / 2 - inset, cy + size / 2 - inset);
			// Angles run clockwise from 3 o'clock. The track starts at 150 (lower left), passes
			// over the top and ends at 30 (lower right); ratio 0.75 fills 180 of the 240 degrees.
			float START = 150;
			float SWEEP = 240;
			Paint arc = arcPaint;
			arc.setStrokeWidth(10f);
			arc.setColor(track);
			canvas.drawArc(ringRect, START, SWEEP, false, arc);
			// Relleno en RPM reales.
			if (ratio > 0) {
				// The fill colour follows the whole ratio, so the arc shows a single colour at a
				// time.
				arc.setColor(colorForLevel(ratio));
				canvas.drawArc(ringRect, START, SWEEP * ratio, false, arc);
			}
			// Marca fija de zona roja.
			arc.setStrokeWidth(3f);
			arc.setColor(Color.rgb(231, 76, 60));
			float rpad = 7;
			RectF zone = new RectF(ringRect.left - rpad, ringRect.top - rpad,
					ringRect.right + rpad, ringRect.bottom + rpad);
			// 366 = 150 + 216, and 216/240 = 0.9. This 24 degree mark, 7 px outside the ring,
			// therefore spans the last tenth of the scale, where colorForLevel turns red.
			canvas.drawArc(zone, 366, 24, false, arc);
			// The size shrinks for the dial and goes back to 46 right after, the resting size the
			// bar mode and later calls expect.
			rpmValuePaint.setTextSize(32f);
			canvas.drawText(rpmText, cx, cy + 10, rpmValuePaint);
			rpmValuePaint.setTextSize(46f);
			canvas.drawText("rpm", cx, cy + 32, rpmLabelPaint);
			return;
		}
		float value = 30f;
		rpmValuePaint.setTextSize(value);
		// Width is reserved for the widest reading, 10.000, so the box keeps its size as the
		// number changes.
		float numberWidth = rpmValuePaint.measureText("10.000");
		float rpmWidth = rpmLabelPaint.measureText("rpm");
		float padding = 14;
		float gap = 6;
		float textWidth = numberWidth + gap + rpmWidth;

		// 10 segmentos ascendentes
		float segment = 8;
		float segmentGap = 3;
		// Ten 8 px segments with 3 px gaps take 110 px.
		float barWidth = 10 * (segment + segmentGap);
		// Box width is the text, padding on both sides of it, the bar, and 14 px more to the right
		// of the bar.
		float boxWidth = textWidth + padding + padding + barWidth + 14;
		// Con navegación y banner abajo, la caja va arriba.
		boolean rideTop = (nav != null) && s.bannerBottom;
		// rideTop requires bannerBottom, which makes left true, so a top box always sits at x =
		// 12. Otherwise the box is centred at the bottom, and it is 58 px tall either way.
		boolean left = !(s.bannerRight && !s.bannerBottom);
		float boxX;
		if (!rideTop)
			boxX = width / 2 - boxWidth / 2;
		else
			boxX = left ? 12 : width - 12 - boxWidth;
		float boxTop = rideTop ? 12 : height - 12 - 58;
		float boxBottom = rideTop ? 70 : height - 12;
		RectF box = new RectF(boxX, boxTop, boxX + boxWidth, boxBottom);
		Paint shadow = shadowPaint;
		float shadowOffsetX = 1;
		float shadowOffsetY = 3;
		canvas.drawRoundRect(new RectF(box.left + shadowOffsetX, box.top + shadowOffsetY,
				box.right + shadowOffsetX, box.bottom + shadowOffsetY), 16, 16, shadow);
		canvas.drawRoundRect(box, 16, 16, cardFillPaint);
		// Texto alineado a la izquierda de la caja.
		rpmValuePaint.setTextAlign(Paint.Align.LEFT);
		// Alignment is LEFT for this layout and is restored to CENTER, with size 46, at the end.
		rpmValuePaint.setTextSize(30f);
		rpmLabelPaint.setTextAlign(Paint.Align.LEFT);
		float textLeft = box.left + padding;
		float textBaseline = box.bottom - 17;
		canvas.drawText(rpmText, textLeft, textBaseline, rpmValuePaint);
		// The rpm label follows the actual number width rather than the reserved width, and sits 1
		// px lower.
		float rpmX = textLeft + rpmValuePaint.measureText(rpmText) + gap;
		canvas.drawText("rpm", rpmX, box.bottom - 18, rpmLabelPaint);
		// 10 segmentos ascendentes
		float barX = textLeft + textWidth + padding;
		// Segment i stands for (i+1)/10 of the scale and lights when that step is within ratio +
		// 0.05, so ratio 0.62 lights steps 0.1 to 0.6. Lit segments take the colour of their own
		// step: a full bar runs green, amber at 0.7 and 0.8, then red.
		for (int i = 0; i < 10; i++) {
			// segmento i se enciende si el ratio de RPM ya lo alcanza.
			float step = (i + 1) / 10f;
			boolean on = !stopped && step <= ratio + 0.05f;
			segmentPaint.setColor(on ? colorForLevel(step) : track);
			float sx = barX + i * (segment + segmentGap);
			// Bottoms are level at box bottom - 14, while tops rise 1.8 px per step, so heights
			// grow from 12 px to 28.2 px.
			RectF bar = new RectF(sx, box.bottom - 26 - i * 1.8f,
					sx + segment, box.bottom - 14);
			canvas.drawRoundRect(bar, 3, 3, segmentPaint);
		}
		rpmValuePaint.setTextAlign(Paint.Align.CENTER); // restaurar
		rpmValuePaint.setTextSize(46f);
		rpmLabelPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * Thresholds are below 0.7 green, below 0.9 amber, otherwise red; 0.7 itself is amber.
	 */
	public static int colorForLevel(float r) {
		return r < 0.7f
				? Color.rgb(46, 204, 113)
				: r < 0.9f ? Color.rgb(241, 196, 15) : Color.rgb(231, 76, 60);
	}

	/**
	 * Draws a translucent halo of radius 34 around an arrow that points up the canvas, from 22 px
	 * above the centre to 18 px below, with a notch at +9. renderMap rotates the map rather than
	 * this arrow.
	 */
	public final void drawPositionMarker(Canvas canvas, float cx, float cy) {
		canvas.drawCircle(cx, cy, 34, accuracyPaint);
		Path p = new Path();
		p.moveTo(cx, cy - 22);
		p.lineTo(cx + 17, cy + 18);
		p.lineTo(cx, cy + 9);
		p.lineTo(cx - 17, cy + 18);
		p.close();
		// The white stroke goes first, so the fill covers its inner half and leaves a 2.5 px white
		// rim.
		canvas.drawPath(p, markerStrokePaint);
		canvas.drawPath(p, markerFillPaint);
	}

	// Avisos del vehículo (texto y color) que se muestran como fichas.
	public static List buildWarnings(VehicleData vd) {
		// Returns (text, colour) Pairs in a fixed order: side stand, battery, traction control,
		// fuel. Absent ones are dropped.
		int red = Color.rgb(217, 48, 37);
		int amber = Color.rgb(227, 116, 0);
		int rpm = vd.rpm != null ? vd.rpm : 0;
		// The engine counts as running above 900 rpm; missing rpm counts as 0.
		boolean engine = rpm > 900;
		Pair sideStand = Boolean.TRUE.equals(vd.sideStandDown)
				? new Pair("⚠ PATA LATERAL ABAJO", red) : null;
		Pair battery = null;
		// Running below 12.5 V gives a red charging warning, and stopped below 11.8 V gives an
		// amber one. E.g. 12.2 V warns only with the engine running.
		if (vd.voltage != null) {
			float volts = vd.voltage.floatValue();
			if (engine && volts < 12.5f)
				battery = new Pair(String.format("Batería no carga %.1f V", volts), red);
			else if (!engine && volts < 11.8f)
				battery = new Pair(String.format("Batería baja %.1f V", volts), amber);
		}
		// Only an explicit FALSE warns; null stays silent, as it does for the side stand.
		Pair tcs = Boolean.FALSE.equals(vd.tcsOn) ? new Pair("TCS apagado", amber) : null;
		// Missing fuel data counts as 8 bars, so the warning needs a reported 0 or 1.
		int fuelBars = vd.fuelBars != null ? vd.fuelBars : 8;
		Pair fuel = fuelBars <= 1 ? new Pair("Gasolina baja", amber) : null;
		return ArraysKt.filterNotNull(new Pair[]{sideStand, battery, tcs, fuel});
	}

	// Texto de la próxima instrucción que se muestra bajo la distancia.
	public static String nextInstruction(NavState nav) {
		// Cases are checked in order: arrival, then an ARRIVE maneuver next, then the step's own
		// text, falling back to MapUtils' text for its maneuver when that text is blank. A null
		// next step or null instruction gives an empty string.
		Maneuver2 next = nav.next;
		String text;
		if (nav.arrived)
			text = "Has llegado";
		else if ((next != null ? next.maneuver : null) == Maneuver.ARRIVE)
			text = "Destino";
		else if (next != null && next.instruction != null)
			text = StringsKt.isBlank(next.instruction)
					? MapUtils.getManeuverInstruction(next.maneuver)
					: next.instruction;
		else
			text = "";
		return text;
	}

	// Capa de datos del vehículo y tacómetro, colocada como si el banner de
	// indicaciones estuviera arriba a la izquierda.
	public final void drawWidgetOverlay(Canvas canvas, int width, int height, VehicleData vd) {
		// Draws only the vehicle layers for a widget, themed and placed like renderMap's pane,
		// with no map, banner or clock.
		MapSettings s = MapSettings.current;
		applyTheme(MapSettings.isNightMode(s));
		float w = width;
		float h = height;
		RectF pane;
		if (s.marginsLabels)
			pane = s.marginRect(w, h);
		else
			pane = new RectF(0, 0, w, h);
		canvas.save();
		canvas.translate(pane.left, pane.top);
		// The settings copy sets the two arguments after bannerSize to false, so the card side and
		// gauge corner are chosen for that banner position.
		MapSettings overlay = new MapSettings(s.zoom, s.tilt, s.textSize, s.theme,
				s.bannerSize, false, false, s.showEta, s.etaRight, s.arrowCenter,
				s.marginL, s.marginT, s.marginR, s.marginB, s.marginsLabels,
				s.buildings3d, s.pois, s.alerts, s.dataBox, s.gauge, s.autoZoom);
		drawInfoCards(canvas, pane.width(), vd, overlay);
		// nav is null and widget is true, so the circular gauge does not reserve the clock corner.
		if (s.gauge != 0)
			drawRpmGauge(canvas, pane.width(), pane.height(), vd, overlay, null, true);
		canvas.restore();
	}

	/**
	 * Allocates a new bw x bh bitmap on each call. The map layer comes from the first case that
	 * applies: no position, a supplied overview image with its point, or live tiles.
	 */
	public final Bitmap renderMap(int bw, int bh, LatLng2 position, float bearing,
	                               NavState nav, String batteryText, Bitmap overviewImage,
	                               PointF overviewPosition, boolean mapBuilt, VehicleData vd) {
		Bitmap out = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(out);
		c.drawColor(Color.rgb(242, 239, 233));
		RectF r = new RectF(0, 0, bw, bh);
		MapSettings s = MapSettings.current;
		float rawZoom = s.zoom;
		// A NaN zoom throws instead of rounding. Otherwise 17.6 rounds to 18, and 21 is clamped to
		// 19.
		if (Float.isNaN(rawZoom))
			throw new IllegalArgumentException("Cannot round NaN value.");
		zoom = RangesKt.coerceIn(Math.round(rawZoom), 12, 19);
		applyTheme(MapSettings.isNightMode(s));
		if (position == null) {
			c.drawText("Esperando GPS…", r.centerX(), r.centerY(), centerTextPaint);
		}
		else if (overviewImage != null && overviewPosition != null) {
			// Imagen ya renderizada: se escala al tamaño de salida.
			c.drawBitmap(overviewImage, null, r, bitmapPaint);
				// Marker coordinates are in the overview image's pixels, so they are scaled like
				// the image: a 400 px wide image on an 800 px bitmap doubles x, turning 150 into
				// 300.
				float sx = (float) bw / overviewImage.getWidth();
				float sy = (float) bh / overviewImage.getHeight();
				drawPositionMarker(c, overviewPosition.x * sx, overviewPosition.y * sy);
			c.drawText("© OpenStreetMap", bw - 8, bh - 8, attributionPaint);
		} else {
			// Mapa de mosaicos girado según el rumbo, con la posición dentro del área de márgenes.
			RectF mapRect = s.marginRect(bw, bh);
			int z = zoom;
			// The rider's point sits inside the margin rectangle at 72% of its height, and at 62%
			// of its width when navigating or 50% otherwise.
			float px = mapRect.left + mapRect.width() * (nav != null ? 0.62f : 0.50f);
			float py = mapRect.top + mapRect.height() * 0.72f;
			// tx and ty are the rider's global pixel coordinates; longitude 0 gives half the world
			// width, 128 * 2^z.
			double tx = (position.lon + 180) / 360 * 256 * (1 << z);
			double ty = mercatorY(z, position.lat);
			c.save();
			c.clipRect(r);
			// Rotating by -bearing about the rider's point turns the heading to screen-up. The
			// marker is drawn after restore, so it is not rotated.
			c.rotate(-bearing, px, py);
			// The full diagonal serves as the radius, so the tile range covers the bitmap at any
			// rotation. For 800 x 480 it is about 933 px, eight or nine tiles per axis.
			double half = Math.hypot(r.width(), r.height());
			int txMin = (int) Math.floor((tx - half) / 256), txMax = (int) Math.floor((tx + half) / 256);
			int tyMin = (int) Math.floor((ty - half) / 256), tyMax = (int) Math.floor((ty + half) / 256);
			int n = 1 << z;
			TileCache tileCache = this.tileCache;
			for (int tix = txMin; tix <= txMax; tix++) {
				for (int tiy = tyMin; tiy <= tyMax; tiy++) {
					// Columns wrap around the antimeridian: with n = 4, tix = -1 gives 3. Rows
					// outside 0..n-1 are left empty.
					int wrappedX = ((tix % n) + n) % n;
					Bitmap tile = null;
					if (tiy >= 0 && tiy < n) {
						// Keys are zoom/x/y, shared by the memory cache, the pending set and the
						// failure map.
						String key = z + "/" + wrappedX + "/" + tiy;
						tile = (Bitmap) ((BitmapCache) tileCache.memory).get(key);
						if (tile == null) {
							// Se pide el mosaico si no está en curso ni en espera de reintento.
							Set pending = (Set) tileCache.pending;
							// A missing tile is queued only when it is not already pending and its
							// retry time, if any, has passed. This frame skips the tile either
							// way.
							if (!pending.contains(key)) {
								Long retryAt = (Long) ((Map) tileCache.failures).get(key);
								if ((retryAt != null ? retryAt : 0L) <= System.currentTimeMillis()) {
									pending.add(key);
									((ExecutorService) tileCache.executor).execute(
											new TileLoadTask(tileCache, key, z, tiy, wrappedX));
								}
							}
							tile = null;
						}
					}
					if (tile != null) {
						// Each tile is placed relative to the rider: its global pixel origin minus
						// tx, ty, plus the screen point.
						float dx = (float) (tix * 256 - tx + px);
						float dy = (float) (tiy * 256 - ty + py);
						// Tiles are drawn at exactly 256 px and filtered through the desaturating
						// paint.
						c.drawBitmap(tile, null, new RectF(dx, dy, dx + 256, dy + 256), desaturatePaint);
					}
				}
			}
			if (nav != null) {
				List points = nav.routeAhead;
				// A route needs at least two points. Each point is projected with the same
				// formulas as the tiles, so the route lines up with them under the rotation.
				if (points != null && points.size() >= 2) {
					Path path = new Path();
					int index = 0;
					for (Object o : points) {
						LatLng2 p = (LatLng2) o;
						float x = (float) ((p.lon + 180) / 360 * 256 * (1 << z) - tx + px);
						float y = (float) (mercatorY(z, p.lat) - ty + py);
						if (index++ == 0) path.moveTo(x, y); else path.lineTo(x, y);
					}
					// The outline goes first, then the narrower route on top.
					c.drawPath(path, routeOutlinePaint);
					c.drawPath(path, routePaint);
				}
			}
			c.restore();
			drawPositionMarker(c, px, py);
		}

		// La capa del dashride usa el área de márgenes sólo si así está configurado.
		RectF dash = s.marginRect(bw, bh);
		// Overlays are drawn in pane coordinates: the margin rectangle when marginsLabels is set,
		// else the whole bitmap. dash is always the margin rectangle and is used for the outline
		// at the end.
		RectF pane = s.marginsLabels ? s.marginRect(bw, bh) : new RectF(0, 0, bw, bh);
		c.save();
		c.translate(pane.left, pane.top);
		if (nav != null) {
			float pw = pane.width();
			float ph = pane.height();
			int bannerSize = s.bannerSize;
			Paint accentP = accentPaint;
			Paint shadowP = shadowPaint;
			Paint bigValueP = bigValuePaint;
			TextPaint unitP = unitTextPaint;
			// Lado de esta caja: a la derecha si bannerRight; abajo si bannerBottom.
			boolean right = s.bannerRight;
			boolean bottom = s.bannerBottom;
			// bannerSize 0 is the compact card sized to its text; other values scale a fixed 440 x
			// 108 card.
			if (bannerSize == 0) {
				// Tamaño clásico: caja de maniobra ajustada al texto.
				float maxTextWidth = 250f;
				float dirIcon = 60;
				float dirFrame = 72;
				float cardPadX = 18;
				float cardHeight = 70;
				Maneuver2 next = nav.next;
				String distanceStr = MapUtils.formatDistance(nav.distanceToNext);
				bigValueP.setTextSize(28f);
				unitP.setTextSize(21f);
				// Text width is the wider of the distance and the instruction, capped at 250 px.
				// The card adds 72 px for the icon column and 18 px of right padding, so 180 px of
				// text gives a 270 px card.
				float needed = Math.max(bigValueP.measureText(distanceStr),
						unitP.measureText(nextInstruction(nav)));
				float contentWidth = Math.min(needed, maxTextWidth);
				float cardWidth = contentWidth + dirFrame + cardPadX;
				float cardLeft = right ? pw - 12 - cardWidth : 12f;
				float cardTop = bottom ? ph - (cardHeight + 12) : 12f;
				RectF card = new RectF(cardLeft, cardTop, cardLeft + cardWidth,
						cardTop + cardHeight);
				Paint shadow = shadowP;
				float shadowOffsetX = 1;
				float shadowOffsetY = 3;
				c.drawRoundRect(new RectF(card.left + shadowOffsetX, card.top + shadowOffsetY,
						card.right + shadowOffsetX, card.bottom + shadowOffsetY), 18, 18, shadow);
				c.drawRoundRect(card, 18, 18, accentP);
				Maneuver maneuver = next != null ? next.maneuver : null;
				if (maneuver == null)
					maneuver = Maneuver.STRAIGHT;
				RectF iconRect = new RectF(card.left + 14, card.top + 12,
						card.left + dirIcon, card.bottom - 12);
				int lanes = next != null ? next.lanes : 0;
				// The arrival flag is set when already arrived, or when the next step is ARRIVE
				// and under 30 m away; && binds before ||.
				boolean arrive = nav.arrived
						|| (next != null ? next.maneuver : null) == Maneuver.ARRIVE && nav.distanceToNext < 30.0;
				DashRideUtils.drawDirectionIcon(c, maneuver, iconRect, lanes, arrive);
				float textLeft = card.left + dirFrame;
				// El texto va bajo la distancia, dentro de la caja.
				c.drawText(distanceStr, textLeft, card.top + 31, bigValueP);
				String nextStr = nextInstruction(nav);
				// The instruction is cut with an ellipsis to the same capped width used to size
				// the card.
				String fitted = TextUtils.ellipsize(nextStr, unitP, contentWidth,
						TextUtils.TruncateAt.END).toString();
				c.drawText(fitted, textLeft, card.top + 58, unitP);
				// Aviso de recálculo junto al borde interior de la caja.
				if (nav.offRoute) {
					// A 218 x 40 chip aligned to the card's left edge: above the card when the
					// banner is at the bottom, below it otherwise, 10 px apart.
					float maneuverWidth = 218;
					float maneuverHeight = 40;
					float gap = 10f;
					float maneuverTop = bottom ? card.top - (maneuverHeight + gap)
							: card.bottom + gap;
					RectF recalc = new RectF(card.left, maneuverTop,
							card.left + maneuverWidth, maneuverTop + maneuverHeight);
					Paint rg = new Paint(Paint.ANTI_ALIAS_FLAG);
					rg.setColor(recalc_red);
					c.drawRoundRect(recalc, 20, 20, rg);
					float recalcTextPadX = 18;
					float recalcTextPadY = 12;
					// A copy of titlePaint, so the white text leaves the shared paint's colour
					// unchanged.
					TextPaint rt = new TextPaint(titlePaint);
					rt.setColor(Color.WHITE);
					c.drawText("Recalculando…", recalc.left + recalcTextPadX,
							recalc.bottom - recalcTextPadY, rt);
				}
			}
			else {
				// Tarjeta de maniobra escalada según el tamaño elegido del banner.
				float iconPane = 82;
				float maneuverGap = 14;
				int cardHeight = 108;
				int cardWidth = 440;
				int cardPadX = 12; // margen al borde
				Maneuver2 next = nav.next;
				float[] zoomScales = MapSettings.zoomScales;
			// The scale comes from MapSettings.zoomScales with bannerSize clamped to 0..3. With a
			// scale of 1.2 the card is 528 x 129.6 and the distance text is 48 px.
			float scale = zoomScales[RangesKt.coerceIn(bannerSize, 0, 3)];
				float boxWidth = cardWidth * scale;
				float boxHeight = cardHeight * scale;
				float cardLeft = right ? pw - cardPadX - boxWidth : (float) cardPadX;
				float cardTop = bottom ? ph - cardPadX - boxHeight : (float) cardPadX;
				RectF card = new RectF(cardLeft, cardTop, cardLeft + boxWidth, cardTop + boxHeight);
				float iconSize = iconPane * scale;
				// Text starts 112 scaled px in, to the right of the icon, which sits 14 px from
				// the card's left edge and is 82 scaled px wide.
				float distTextLeft = card.left + 112 * scale;
				// Textos escalados con la tarjeta.
				float distTextSize = 40f * scale;
				// The description may use the width from the text start to the card's right edge,
				// less 14 px.
				float descTextSize = 27f * scale;
				// Si la descripción no cabe, se trunca con puntos suspensivos.
				float descMaxWidth = card.right - distTextLeft - maneuverGap;
				bigValueP.setTextSize(distTextSize);
				unitP.setTextSize(descTextSize);
				float cornerRadius = 22;
				float shadowOffsetX = 2;
				float shadowOffsetY = 4;
				c.drawRoundRect(new RectF(card.left + shadowOffsetX, card.top + shadowOffsetY,
						card.right + shadowOffsetX, card.bottom + shadowOffsetY), cornerRadius, cornerRadius, shadowP);
				c.drawRoundRect(card, cornerRadius, cornerRadius, accentP);
				float iconTextPad = 12;
				float iconLeft = card.left + maneuverGap;
				RectF iconRect = new RectF(iconLeft, card.top + iconTextPad,
						iconLeft + iconSize, card.bottom - iconTextPad);
				Maneuver maneuver = next != null ? next.maneuver : null;
				if (maneuver == null)
					maneuver = Maneuver.STRAIGHT;
				int lanes = next != null ? next.lanes : 0;
				boolean arrive = nav.arrived || (next != null ? next.maneuver : null) == Maneuver.ARRIVE
						&& nav.distanceToNext < 30.0;
				DashRideUtils.drawDirectionIcon(c, maneuver, iconRect, lanes, arrive);
				float distSpaceTop = 48;
				float descSpaceTop = 88;
				String distance = MapUtils.formatDistance(nav.distanceToNext);
				// Baselines sit 48 and 88 scaled px below the card top.
				c.drawText(distance, distTextLeft, card.top + distSpaceTop * scale, bigValueP);
				String fittedNext = TextUtils.ellipsize(nextInstruction(nav), unitP, descMaxWidth,
						TextUtils.TruncateAt.END).toString();
				c.drawText(fittedNext, distTextLeft, card.top + descSpaceTop * scale, unitP);


				// Aviso de recálculo junto al borde interior de la caja.
				if (nav.offRoute) {
					// The same unscaled off-route chip as in the compact card.
					float maneuverWidth = 218;
					float maneuverHeight = 40;
					float gap = 10f;
					float maneuverTop = bottom ? card.top - (maneuverHeight + gap)
							: card.bottom + gap;
					RectF recalc = new RectF(card.left, maneuverTop,
							card.left + maneuverWidth, maneuverTop + maneuverHeight);
					Paint rg = new Paint(Paint.ANTI_ALIAS_FLAG);
					rg.setColor(recalc_red);
					c.drawRoundRect(recalc, 20, 20, rg);
					float recalcTextPadX = 18;
					float recalcTextPadY = 12;
					TextPaint rt = new TextPaint(titlePaint);
					rt.setColor(Color.WHITE);
					c.drawText("Recalculando…", recalc.left + recalcTextPadX,
							recalc.bottom - recalcTextPadY, rt);
				}
			}
			// Arrival time is now plus remainingTime seconds, formatted as HH:mm.
			if (s.showEta) {
				float etaVerticalMargin = 12;
				float ew = pane.width(), eh = pane.height();
				boolean etaRight = s.etaRight;
				float etaHeight = 70;
				String arrival = timeFormat.format(
						new Date(System.currentTimeMillis() + (long) (nav.remainingTime * 1000)));
				// Duración restante arriba; distancia y hora de llegada debajo.
				String line1 = MapUtils.formatDuration(nav.remainingTime);
				String line2 = MapUtils.formatDistance(nav.remainingDistance) + " · " + arrival;
				float timePadding = 36;
				// Card width is the wider line plus 18 px on each side; the height is fixed at 70.
				float etaWidth = Math.max(greenTextPaint.measureText(line1),
						secondaryTextPaint.measureText(line2)) + timePadding;
				// Arriba sólo si el banner ocupa la esquina inferior del mismo lado.
				float etaTop = s.bannerBottom && s.bannerRight == s.etaRight
						? etaVerticalMargin
						: eh - (etaHeight + etaVerticalMargin);
				// The card goes at the top only when the banner is at the bottom on the same side.
				// Otherwise it sits 12 px above the pane bottom, e.g. top 398 in a 480 px pane.
				RectF eta = etaRight
						? new RectF(ew - etaVerticalMargin - etaWidth, etaTop, ew - etaVerticalMargin,
						etaTop + etaHeight)
						: new RectF(etaVerticalMargin, etaTop, etaWidth + etaVerticalMargin,
						etaTop + etaHeight);
				float etaCorner = 18;
				float textInset = 18;
				float line1Baseline = 30;
				float line2Baseline = 58;
				Paint etaPaint = cardFillPaint;
				float shadowOffsetX = 1;
				float shadowOffsetY = 3;
				Paint shadow = shadowPaint;
				c.drawRoundRect(new RectF(eta.left + shadowOffsetX, eta.top + shadowOffsetY,
						eta.right + shadowOffsetX, eta.bottom + shadowOffsetY), etaCorner, etaCorner, shadow);
				c.drawRoundRect(eta, etaCorner, etaCorner, etaPaint);
				c.drawText(line1, eta.left + textInset, eta.top + line1Baseline, greenTextPaint);
				c.drawText(line2, eta.left + textInset, eta.top + line2Baseline, secondaryTextPaint);
			}
		} else {
			// Sin navegación: hora + batería en la esquina superior izquierda.
			String clock = CollectionsKt.joinToString(ArraysKt.filterNotNull(new String[]{timeFormat.format(new Date()), batteryText}), "  ·  ", "", "", -1, "...", null);
			// The clock string joins the time and battery text with a dot separator, and a null
			// batteryText is dropped. The card runs from x 12 to text width + 40, giving 14 px of
			// padding on each side.
			float textWidth = titlePaint.measureText(clock);
			RectF clockRect = new RectF(12, 12, textWidth + 40, 56);
			Paint clockPaint = cardFillPaint;
			float shadowOffsetX = 1;
			float shadowOffsetY = 3;
			Paint shadow = shadowPaint;
			c.drawRoundRect(new RectF(clockRect.left + shadowOffsetX,
					clockRect.top + shadowOffsetY, clockRect.right + shadowOffsetX,
					clockRect.bottom + shadowOffsetY), 20, 20, shadow);
			c.drawRoundRect(clockRect, 20, 20, clockPaint);
			float textLeftPad = 14;
			float textBottomPad = 14;
			c.drawText(clock, clockRect.left + textLeftPad, clockRect.bottom - textBottomPad, titlePaint);
		}

		// Datos del vehículo: tarjetas y avisos.
		if (vd != null)
			drawInfoCards(c, pane.width(), vd, s);

		// Tacómetro/barra de RPM si el modo no está apagado.
		if (vd != null && s.gauge != 0)
			drawRpmGauge(c, pane.width(), pane.height(), vd, s, nav, false);

		// After this, drawing is in bitmap coordinates. The dashed outline goes 2 px inside the
		// margin rectangle, and only when mapBuilt is set and some margin is non-zero.
		c.restore(); // deshace la traslación al panel
		// Contorno discontinuo del área útil cuando hay márgenes.
		if (mapBuilt && s.marginL + s.marginT + s.marginR + s.marginB > 0)
			c.drawRect(dash.left + 2, dash.top + 2, dash.right - 2, dash.bottom - 2, dashPaint);
		// The new bitmap goes to the caller; this class keeps no reference to it.
		return out;
	}

}
