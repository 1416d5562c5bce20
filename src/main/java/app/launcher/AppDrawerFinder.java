package app.launcher;

import app.ui.BackgroundTask;

import app.compat.ResultCallback;
import app.compat.SettingsScreen;

import app.bike.AndroidAutoSession;
import app.bike.ImageData;
import app.bike.NavigationApp;

import app.download.LicenseRemote;

import viewcompat.HolderInfo;
import viewcompat.InsetsListener;
import viewcompat.ViewCompat;
import viewcompat.ViewGroupCompat;
import viewcompat.ViewPropertyAnimatorCompat;
import viewcompat.WindowInsetsCompat;

import spans.ClickSpan;
import spans.SpanSpec;
import spans.SpannableHolder;
import spans.SpannableSource;

import insets.InsetsApplier;
import insets.InsetsSnapshot;

import recycler.GapEntry;
import recycler.LayoutHelper;
import recycler.ViewBoundsRect;
import recycler.ViewInfo;
import recycler.ViewKey;

import appcompat.ActionBarDelegate;
import appcompat.ViewAnimListener;

import factory.SpanOwner;

import actionmode.ActionMode;
import actionmode.ActionModeCallback;

import menus.MenuBuilder;

import requests.PostAction;
import requests.PostRequest;
import tasks.ActionTask;

import overlay.OverlayInsets;

import util.sparse.ObjectMap;
import util.sparse.SparseLongMap;

import tuples.AudioParams;
import tuples.Failure;
import tuples.Pair;

import helpers.MathUtils;
import ranges.IntRange;
import regex.MatchGroups;
import runtime.Intrinsics;
import results.Results;
import bounds.Bound;
import errors.UnhandledCase;
import tracking.BikeStatusTracker;
import edittext.DynamicLayoutHack;
import edittext.TextWatcherAdapter;

import constraint.Constraint;
import constraint.ConstraintSet;
import constraint.CustomAttribute;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.WeakHashMap;
import java.util.regex.Matcher;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Each instance serves one role, chosen by its constructor and recorded in kind. Every method
 * casts primary and secondary to the types its own role stores. Calling a method meant for another
 * role fails with ClassCastException, or with NullPointerException where that constructor left a
 * field null.
 */
public final class AppDrawerFinder implements InsetsListener, SpannableSource, ActionModeCallback {
    public final int kind;
    public Object primary;
    public Object secondary;

    public AppDrawerFinder(int index, boolean max) {
        this.kind = index;
    }

    public AppDrawerFinder(Context context) {
        this.kind = 15;
        Intrinsics.checkNotNullParameter(context, "context");
        // A missing or unreadable asset leaves the field null; findTemplate then reports no match
        // instead of throwing.
        this.primary = loadAssetBitmap(context, "aaicons/t_maps_grid.png");
        this.secondary = loadAssetBitmap(context, "aaicons/t_maps_rail.png");
    }

    // Grabs the current screen and rescales it to 800 px wide and the session's height.
    public static final com.google.android.material.datepicker.l_2 captureScreen(int width, int height, BackgroundTask backgroundTask, AppDrawerFinder appDrawerFinder, AndroidAutoSession session) {
        int[] pixels = (int[]) backgroundTask.get();
        // A null from the task means no frame is available; every caller treats that as giving up.
        if (pixels == null) {
            return null;
        }
        // At the target size already, the captured array is used as is. Every returned frame is
        // 800 wide, which keeps hasLightStripe's fixed columns 740–789 inside a row.
        if (width == 800 && height == session.height) {
            return new com.google.android.material.datepicker.l_2(width, height, pixels);
        }
        int targetHeight = session.height;
        int[] scaled = new int[targetHeight * 800];
        for (int row = 0; row < targetHeight; row++) {
            // Nearest-neighbour sampling with truncating division. Going from 1600×900 to 800×450,
            // row 10 is read from row 20 and column 100 from column 200.
            int sourceRow = row * height / targetHeight;
            for (int col = 0; col < 800; col++) {
                scaled[row * 800 + col] = pixels[col * width / 800 + sourceRow * width];
            }
        }
        return new com.google.android.material.datepicker.l_2(800, targetHeight, scaled);
    }

    // Waits until two consecutive frames differ in fewer than 1% of the sampled pixels.
    public static final void waitForSteadyFrame(int width, int height, BackgroundTask backgroundTask, AppDrawerFinder appDrawerFinder, AndroidAutoSession session) throws InterruptedException {
        // A 300 ms pause, then up to 12 polls 250 ms apart, about 3.3 s in all. After the last
        // poll the method returns even if the screen is still moving.
        Thread.sleep(300L);
        com.google.android.material.datepicker.l_2 previous = captureScreen(width, height, backgroundTask, appDrawerFinder, session);
        int attempt = 0;
        while (attempt < 12) {
            Thread.sleep(250L);
            com.google.android.material.datepicker.l_2 current = captureScreen(width, height, backgroundTask, appDrawerFinder, session);
            // A failed capture ends the wait at once, without an error.
            if (current == null) {
                return;
            }
            if (previous != null) {
                IntRange rows = MathUtils.step(MathUtils.rangeUntil(0, previous.b), 8);
                int row = rows.first;
                int lastRow = rows.last;
                int rowStep = rows.step;
                int changed;
                int total;
                if (rowStep > 0 && row <= lastRow || rowStep < 0 && lastRow <= row) {
                    changed = 0;
                    total = 0;
                    while (true) {
                        int frameWidth = previous.a;
                        IntRange cols = MathUtils.step(MathUtils.rangeUntil(0, frameWidth), 8);
                        int col = cols.first;
                        int lastCol = cols.last;
                        int colStep = cols.step;
                        if (colStep > 0 && col <= lastCol || colStep < 0 && lastCol <= col) {
                            while (true) {
                                int index = row * frameWidth + col;
                                // Only the green byte is compared. A sample counts as changed when
                                // it moves by more than 24.
                                if (Math.abs((((int[]) previous.c)[index] >> 8 & 0xff) - (((int[]) current.c)[index] >> 8 & 0xff)) > 24) {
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
                // For example, an 800×450 frame gives 57 rows × 100 columns = 5700 samples. It
                // counts as steady with at most 56 changed.
                if (changed * 100 < total) {
                    return;
                }
            }
            attempt++;
            previous = current;
        }
    }

    // True when fewer than 5% of the sampled pixels differ between both frames.
    public static boolean isSameFrame(com.google.android.material.datepicker.l_2 before,
            com.google.android.material.datepicker.l_2 after) {
        IntRange rows = MathUtils.step(MathUtils.rangeUntil(0, before.b), 8);
        int row = rows.first;
        int lastRow = rows.last;
        int rowStep = rows.step;
        int changed;
        int total;
        if (rowStep > 0 && row <= lastRow || rowStep < 0 && lastRow <= row) {
            changed = 0;
            total = 0;
            while (true) {
                // Columns stop at 719 whatever the width, so the rightmost part of an 800 px frame
                // is not compared. Both frames must share before's width, since the same index is
                // used in each.
                IntRange cols = MathUtils.step(MathUtils.rangeUntil(0, 720), 8);
                int col = cols.first;
                int lastCol = cols.last;
                int colStep = cols.step;
                if (colStep > 0 && col <= lastCol || colStep < 0 && lastCol <= col) {
                    while (true) {
                        int index = before.a * row + col;
                        if (Math.abs((((int[]) before.c)[index] >> 8 & 0xff) - (((int[]) after.c)[index] >> 8 & 0xff)) > 24) {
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
        // For example, 450 rows give 57 × 90 = 5130 samples, so the frames count as the same with
        // at most 256 changed.
        return changed * 20 < total;
    }

    // Counts the groups of groupSize that the given number of items fills.
    public static int countChunks(int count, int groupSize) {
        int current = 0;
        int groups = 0;
        for (int item = 0; item < count; item++) {
            if (++current == groupSize) {
                groups++;
                current = 0;
            } else if (current > groupSize) {
                groups++;
                current = 1;
            }
        }
        // For a groupSize of 1 or more, current is always below groupSize here, so no partial
        // group is added. The result equals count / groupSize; 7 items in groups of 3 give 2.
        return current + 1 > groupSize ? groups + 1 : groups;
    }

    public static final Pair findIconCenter(NavigationApp navigationApp, AppDrawerFinder appDrawerFinder, com.google.android.material.datepicker.l_2 frame, boolean railOnly) {
        int ordinal = navigationApp.ordinal();
        int width = frame.a;
        // railOnly only affects the template case; the flood fill ignores it. Any other ordinal
        // throws UnhandledCase.
        switch (ordinal) {
            case 0: {
                // Flood-fills matching pixels on a 2 px grid and keeps the largest icon-sized blob.
                int height = frame.b;
                boolean[] visited = new boolean[width * height];
                ArrayList pending = new ArrayList<>();
                IntRange rows = MathUtils.step(MathUtils.rangeUntil(0, height), 2);
                int y = rows.first;
                int lastY = rows.last;
                int stepY = rows.step;
                AudioParams best;
                if (stepY > 0 && y <= lastY || stepY < 0 && lastY <= y) {
                    best = null;
                    while (true) {
                        IntRange cols = MathUtils.step(MathUtils.rangeUntil(0, width), 2);
                        int x = cols.first;
                        int lastX = cols.last;
                        int stepX = cols.step;
                        if (stepX > 0 && x <= lastX || stepX < 0 && lastX <= x) {
                            while (true) {
                                int start = y * width + x;
                                // Start points lie on the step-2 grid and neighbours are ±2 away,
                                // so a blob only ever visits grid points. visited is sized for the
                                // full frame but is only touched at those points.
                                if (!visited[start] && isTargetPixel(frame, x, y)) {
                                    pending.clear();
                                    pending.add(Integer.valueOf(start));
                                    // Points are marked when pushed rather than when popped, so no
                                    // index is ever queued twice.
                                    visited[start] = true;
                                    int maxY = y;
                                    int minY = maxY;
                                    int maxX = x;
                                    int minX = maxX;
                                    int count = 0;
                                    while (!pending.isEmpty()) {
                                        // Popping the last element makes this a depth-first walk
                                        // on an explicit list, with no recursion depth to run out
                                        // of on large blobs.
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
                                        Pair[] neighbours = new Pair[4];
                                        neighbours[0] = new Pair(Integer.valueOf(pixelX + 2), Integer.valueOf(pixelY));
                                        neighbours[1] = new Pair(Integer.valueOf(pixelX - 2), Integer.valueOf(pixelY));
                                        neighbours[2] = new Pair(Integer.valueOf(pixelX), Integer.valueOf(pixelY + 2));
                                        neighbours[3] = new Pair(Integer.valueOf(pixelX), Integer.valueOf(pixelY - 2));
                                        for (int n = 0; n < 4; n++) {
                                            Pair neighbour = neighbours[n];
                                            int neighbourX = ((Number) neighbour.first).intValue();
                                            int neighbourY = ((Number) neighbour.second).intValue();
                                            if (neighbourX >= 0 && neighbourX < width && neighbourY >= 0 && neighbourY < height) {
                                                int neighbourIndex = (neighbourY * width) + neighbourX;
                                                if (!visited[neighbourIndex] && isTargetPixel(frame, neighbourX, neighbourY)) {
                                                    visited[neighbourIndex] = true;
                                                    pending.add(Integer.valueOf(neighbourIndex));
                                                }
                                            }
                                        }
                                    }
                                    int blobWidth = maxX - minX;
                                    int blobHeight = maxY - minY;
                                    // count is measured in grid samples, each covering about a 2×2
                                    // area. Spans are max minus min, so a blob from x 100 to 140
                                    // is 40 wide. A blob is accepted with more than 120 samples
                                    // and both spans in 26–109; the largest count wins and ties
                                    // keep the earlier blob.
                                    if (count > 120 && 26 <= blobWidth && (blobWidth < 110 && 26 <= blobHeight && blobHeight < 110
                                            && (best == null || count > ((Number) best.first).intValue()))) {
                                        // The centre is the bounding-box midpoint, not the mean of
                                        // the pixels.
                                        best = new AudioParams(count, (minX + maxX) / 2, (minY + maxY) / 2);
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
                    return new Pair(best.second, best.third);
                }
                break;
            }
            case 1: {
                // secondary holds the rail template loaded from t_maps_rail and is searched only
                // at x ≥ 740 with limit 24. The grid template in primary is tried only when
                // railOnly is false, at x below 730 with limit 28.
                Pair found = findTemplate(frame, (ImageData) appDrawerFinder.secondary, 740, 24, width);
                if (found == null) {
                    if (railOnly) {
                        break;
                    }
                    found = findTemplate(frame, (ImageData) appDrawerFinder.primary, 0, 28, 730);
                }
                return found;
            }
            default:
                throw new UnhandledCase();
        }
        return null;
    }

    // Looks for a run of at least 18 near-white pixels in the bottom-right strip.
    public static boolean hasLightStripe(com.google.android.material.datepicker.l_2 frame) {
        // Scans rows from 62 to 21 above the bottom, clamped at 0. A 450-high frame scans rows
        // 388–429.
        int row = frame.b - 62;
        if (row < 0) {
            row = 0;
        }
        int endRow = frame.b - 20;
        int longest = 0;
        for (; row < endRow; row++) {
            // The run restarts on each row, so only 18 adjacent pixels within one row count.
            int run = 0;
            for (int col = 740; col < 790; col++) {
                int frameWidth = frame.a;
                int[] pixels = (int[]) frame.c;
                // All three channels must exceed 190.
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
    public static boolean isTargetPixel(com.google.android.material.datepicker.l_2 frame, int x, int y) {
        int frameWidth = frame.a;
        int[] pixels = (int[]) frame.c;
        int red = (pixels[(y * frameWidth) + x] >> 16) & 255;
        int green = (pixels[(y * frameWidth) + x] >> 8) & 255;
        int blue = pixels[(y * frameWidth) + x] & 255;
        // All four conditions must hold. (60, 180, 230) matches with blue − red = 170, while (110,
        // 180, 215) fails on blue.
        if (red >= 120 || green <= 170 || blue <= 220 || blue - red <= 110) {
            return false;
        }
        return true;
    }

    // Loads an asset image as ARGB pixels; returns null when it cannot be read.
    public static ImageData loadAssetBitmap(Context context, String str) {
        Object result;
        try {
            InputStream open = context.getAssets().open(str);
            Bitmap bitmap;
            try {
                // BitmapFactory.decodeStream returns null for data it cannot decode. The getWidth
                // call below then throws, and the outer catch turns that into a null result as
                // well.
                bitmap = BitmapFactory.decodeStream(open);
            } catch (Throwable th) {
                MathUtils.closeFinally(open, th);
                throw th;
            }
            // The stream goes to closeFinally on both paths before any pixels are read.
            MathUtils.closeFinally(open, null);
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            result = new ImageData(bitmap.getWidth(), bitmap.getHeight(), pixels);
        } catch (Throwable th) {
            result = Results.failure(th);
        }
        return (ImageData) (!(result instanceof Failure) ? result : null);
    }

    // Slides the template over the frame on a 2 px grid and returns the centre of the best match.
    public static Pair findTemplate(com.google.android.material.datepicker.l_2 frame, ImageData imageData, int startX, int maxAverage, int endX) {
        if (imageData == null) {
            return null;
        }
        int templateHeight = imageData.height;
        int sampledRows = (templateHeight + 1) / 2;
        int templateWidth = imageData.width;
        // Counts every sampled pixel three times, once per channel, so the final check compares
        // the average per-channel difference. A 40×30 template gives 20 × 15 × 3 = 900 samples; a
        // best score of 21000 averages 23, which passes a limit of 24.
        int sampleCount = (templateWidth + 1) / 2 * sampledRows * 3;
        int maxY = frame.b - templateHeight;
        int row = 0;
        int lastY = MathUtils.clampStep(0, maxY, 2);
        int bestScore = Integer.MAX_VALUE;
        int bestX;
        int bestY;
        if (lastY >= 0) {
            bestX = 0;
            bestY = 0;
            int y = 0;
            while (true) {
                int frameWidth = frame.a;
                // The bound keeps the whole template left of min(endX, frame width). For example,
                // a 40 px template with endX 800 gives 760 as the upper bound.
                int lastX = MathUtils.clampStep(startX, Math.min(endX, frameWidth) - templateWidth, 2);
                if (startX <= lastX) {
                    int x = startX;
                    while (true) {
                        int score = 0;
                        for (; row < templateHeight; row += 2) {
                            int base = (y + row) * frameWidth + x;
                            for (int col = 0; col < templateWidth; col += 2) {
                                int framePixel = ((int[]) frame.c)[base + col];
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
                        // A cut-off partial score already exceeds bestScore, so the strict
                        // comparison never lets an abandoned position win. On ties the first
                        // position found is kept.
                        if (score < bestScore) {
                            // The reported point is the top-left corner plus half the template
                            // size, so callers get the centre of the match.
                            bestX = templateWidth / 2 + x;
                            bestY = templateHeight / 2 + y;
                            bestScore = score;
                        }
                        if (x == lastX) {
                            break;
                        }
                        x += 2;
                        // row is declared outside the position loops, so it must be reset here.
                        // Otherwise, after an early break, the next position would start scoring
                        // from the row where the previous one stopped.
                        row = 0;
                    }
                }
                if (y == lastY) {
                    break;
                }
                y += 2;
                // Same reset as for x: each new y starts scoring from the template's first row.
                row = 0;
            }
        } else {
            bestX = 0;
            bestY = 0;
        }
        Pair pair;
        // If no position fits because the frame is smaller than the template, bestScore is still
        // Integer.MAX_VALUE and its average exceeds any limit, so the result is null.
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
    public static final void scrollUntilChanged(AppDrawerFinder appDrawerFinder, BackgroundTask backgroundTask, int width, int height, AndroidAutoSession androidAutoSession, com.google.android.material.datepicker.l_2 before) throws InterruptedException {
        // Polls up to 12 times, 250 ms apart, until the screen differs from before by 5% or more.
        // If it never does, the steady-frame wait still runs afterwards.
        for (int attempt = 0; attempt < 12; attempt++) {
            Thread.sleep(250L);
            com.google.android.material.datepicker.l_2 current = captureScreen(width, height, backgroundTask, appDrawerFinder, androidAutoSession);
            // A failed capture also skips the steady-frame wait.
            if (current == null) {
                return;
            }
            if (!isSameFrame(before, current)) {
                break;
            }
        }
        waitForSteadyFrame(width, height, backgroundTask, appDrawerFinder, androidAutoSession);
    }

    @Override // viewcompat.InsetsListener
    public WindowInsetsCompat onApplyInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        // A fresh copy is made on each call, so whatever apply does to it leaves the snapshot
        // stored in secondary unchanged.
        InsetsSnapshot insetsSnapshot2 = new InsetsSnapshot();
        InsetsSnapshot insetsSnapshot3 = (InsetsSnapshot) this.secondary;
        insetsSnapshot2.start = insetsSnapshot3.start;
        insetsSnapshot2.top = insetsSnapshot3.top;
        insetsSnapshot2.end = insetsSnapshot3.end;
        insetsSnapshot2.bottom = insetsSnapshot3.bottom;
        return ((InsetsApplier) this.primary).apply(view, windowInsetsCompat, insetsSnapshot2);
    }

    public List getViewList() {
        if (((MatchGroups) this.secondary) == null) {
            this.secondary = new MatchGroups(this);
        }
        MatchGroups matchGroups = (MatchGroups) this.secondary;
        Intrinsics.checkNotNull(matchGroups);
        return matchGroups;
    }

    @Override // spans.SpannableSource
    public Object getSpannableText() {
        return (SpannableHolder) this.primary;
    }

    @Override // spans.SpannableSource
    public boolean applyInputSpan(CharSequence text, int start, int end, SpanSpec inputSpan) {
        // A spec with bit 4 set is accepted without adding any span.
        if ((inputSpan.flags & 4) > 0) {
            return true;
        }
        // The holder is built from the first text only; later calls add spans to that holder
        // whatever text they pass. Spannable text is wrapped directly, other text is copied. The
        // getClass() call that follows only serves to throw when secondary is null.
        if (((SpannableHolder) this.primary) == null) {
            this.primary = new SpannableHolder(text instanceof Spannable ? (Spannable) text : new SpannableString(text));
        }
        ((SpanOwner) this.secondary).getClass();
        ((SpannableHolder) this.primary).setSpan(new ClickSpan(inputSpan), start, end, 33);
        return true;
    }

    /**
     * Scans from startIndex up to but not including endIndex, in either direction. A lowerBoundBit
     * match is returned at once. Of the upperBoundBit matches, the last one scanned is returned
     * when no lower match comes. A bit of 0 skips that test.
     */
    public View findViewInRange(int startIndex, int endIndex, int lowerBoundBit, int upperBoundBit) {
        LayoutHelper layoutHelper = (LayoutHelper) this.primary;
        int parentStart = layoutHelper.getParentStart();
        int parentEnd = layoutHelper.getParentEnd();
        int direction = endIndex > startIndex ? 1 : -1;
        View view = null;
        for (int index = startIndex; index != endIndex; index += direction) {
            View child = layoutHelper.getChildAt(index);
            int childStart = layoutHelper.getChildStart(child);
            int childEnd = layoutHelper.getChildEnd(child);
            // This is one shared scratch object, overwritten for each child.
            ViewBoundsRect viewBoundsRect = (ViewBoundsRect) this.secondary;
            viewBoundsRect.parentStart = parentStart;
            viewBoundsRect.parentEnd = parentEnd;
            viewBoundsRect.childStart = childStart;
            viewBoundsRect.childEnd = childEnd;
            if (lowerBoundBit != 0) {
                viewBoundsRect.flags = lowerBoundBit;
                if (viewBoundsRect.matches()) {
                    return child;
                }
            }
            if (upperBoundBit != 0) {
                viewBoundsRect.flags = upperBoundBit;
                if (viewBoundsRect.matches()) {
                    view = child;
                }
            }
        }
        return view;
    }

    public int removeOrdered(int position) {
        int found;
        int[] slots = (int[]) this.primary;
        // Returns -1 without changes when there are no slots or position is past the end.
        if (slots == null || position >= slots.length) {
            return -1;
        }
        Object obj = this.secondary;
        if (obj != null) {
            List entries = (List) this.secondary;
            GapEntry gapEntry = null;
            // The exact entry is removed first, so the search below finds the next entry rather
            // than this one.
            int index = entries.size() - 1;
            while (true) {
                if (index < 0) {
                    break;
                }
                GapEntry candidate = (GapEntry) ((List) this.secondary).get(index);
                if (candidate.position == position) {
                    gapEntry = candidate;
                    break;
                }
                index--;
            }
            if (gapEntry != null) {
                ((List) this.secondary).remove(gapEntry);
            }
            List remaining = (List) this.secondary;
            int size = remaining.size();
            int next = 0;
            while (true) {
                if (next < size) {
                    if (((GapEntry) remaining.get(next)).position >= position) {
                        found = next;
                        break;
                    }
                    next++;
                } else {
                    found = -1;
                    break;
                }
            }
            if (found != -1) {
                GapEntry nextEntry = (GapEntry) ((List) this.secondary).get(found);
                ((List) this.secondary).remove(found);
                found = nextEntry.position;
            }
        } else {
            found = -1;
        }
        if (found != -1) {
            // The fill runs through the found entry's position inclusive, capped at the array
            // length. Example: length 20, entries at 5 and 12, position 5. Both entries are
            // removed, slots 5–12 become -1 and 13 is returned.
            int min = Math.min(found + 1, ((int[]) this.primary).length);
            Arrays.fill((int[]) this.primary, position, min, -1);
            return min;
        }
        int[] allSlots = (int[]) this.primary;
        Arrays.fill(allSlots, position, allSlots.length, -1);
        return ((int[]) this.primary).length;
    }

    public boolean isViewInSnapRange(View view) {
        LayoutHelper layoutHelper = (LayoutHelper) this.primary;
        int parentStart = layoutHelper.getParentStart();
        int parentEnd = layoutHelper.getParentEnd();
        int childStart = layoutHelper.getChildStart(view);
        int childEnd = layoutHelper.getChildEnd(view);
        ViewBoundsRect viewBoundsRect = (ViewBoundsRect) this.secondary;
        viewBoundsRect.parentStart = parentStart;
        viewBoundsRect.parentEnd = parentEnd;
        viewBoundsRect.childStart = childStart;
        viewBoundsRect.childEnd = childEnd;
        viewBoundsRect.flags = 24579;
        return viewBoundsRect.matches();
    }

    public void clearAppearFlag(ViewKey viewKey) {
        ViewInfo viewInfo = (ViewInfo) ((ObjectMap) this.primary).getOrDefault(viewKey, null);
        if (viewInfo == null) {
            return;
        }
        // -2 has every bit set except bit 0, so only bit 0 is cleared.
        viewInfo.flags &= -2;
    }

    public void clearSlots() {
        int[] slots = (int[]) this.primary;
        if (slots != null) {
            Arrays.fill(slots, -1);
        }
        this.secondary = null;
    }

    public void clearSparse() {
        ((SparseIntArray) this.primary).clear();
    }

    @Override // actionmode.ActionModeCallback
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        return ((ActionModeCallback) this.primary).onActionItemClicked(actionMode, menuItem);
    }

    @Override // actionmode.ActionModeCallback
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        ActionBarDelegate actionBarDelegate = (ActionBarDelegate) this.secondary;
        ViewGroup viewGroup = actionBarDelegate.subDecor;
        WeakHashMap weakHashMap = ViewCompat.animators;
        // Insets are requested again when the mode starts, before delegating.
        ViewGroupCompat.requestApplyInsets(viewGroup);
        return ((ActionModeCallback) this.primary).onCreateActionMode(actionMode, menu);
    }

    @Override // actionmode.ActionModeCallback
    public void onDestroyActionMode(ActionMode actionMode) {
        ((ActionModeCallback) this.primary).onDestroyActionMode(actionMode);
        ActionBarDelegate actionBarDelegate = (ActionBarDelegate) this.secondary;
        // The pending popup show is removed so it cannot run after the mode has ended.
        if (actionBarDelegate.modePopup != null) {
            actionBarDelegate.window.getDecorView().removeCallbacks(actionBarDelegate.showPopupRunnable);
        }
        if (actionBarDelegate.modeView != null) {
            // Any earlier fade is cancelled before the new one starts. The new animator is stored
            // so a later call can cancel it.
            ViewPropertyAnimatorCompat viewPropertyAnimatorCompat = actionBarDelegate.fadeAnimator;
            if (viewPropertyAnimatorCompat != null) {
                viewPropertyAnimatorCompat.cancel();
            }
            ViewPropertyAnimatorCompat animator = ViewCompat.animate(actionBarDelegate.modeView);
            animator.alpha(0.0f);
            actionBarDelegate.fadeAnimator = animator;
            animator.setListener(new ViewAnimListener(2, this));
        }
        actionBarDelegate.actionMode = null;
        ViewGroup viewGroup = actionBarDelegate.subDecor;
        WeakHashMap weakHashMap = ViewCompat.animators;
        ViewGroupCompat.requestApplyInsets(viewGroup);
        actionBarDelegate.refreshState();
    }

    @Override // actionmode.ActionModeCallback
    public boolean onPrepareActionMode(ActionMode actionMode, MenuBuilder menuBuilder) {
        return ((ActionModeCallback) this.primary).onPrepareActionMode(actionMode, menuBuilder);
    }

    /**
     * Only the first "id" attribute is handled; with none, nothing is parsed or stored. The set is
     * stored under that id even when parsing stopped on an error, holding whatever constraints
     * were completed.
     */
    public void parseConstraintSet(Context context, XmlResourceParser xml) {
        ConstraintSet copy = new ConstraintSet();
        int attributeCount = xml.getAttributeCount();
        int index = 0;
        while (index < attributeCount) {
            if (!"id".equals(xml.getAttributeName(index))) {
                index++;
                continue;
            }
            String attributeValue = xml.getAttributeValue(index);
            int identifier;
            // indexOf(47) finds the '/' just tested, and the name after it is looked up as an id
            // resource. Resources.getIdentifier returns 0, not -1, for an unknown name, so the
            // numeric fallback below runs only for values without '/'.
            if (attributeValue.contains("/")) {
                String substring = attributeValue.substring(attributeValue.indexOf(47) + 1);
                identifier = context.getResources().getIdentifier(substring, "id", context.getPackageName());
            } else {
                identifier = -1;
            }
            if (identifier == -1) {
                if (attributeValue.length() > 1) {
                    // Drops the first character and parses the rest as an integer. A non-numeric
                    // rest throws NumberFormatException out of this method.
                    identifier = Integer.parseInt(attributeValue.substring(1));
                } else {
                    Log.e("ConstraintLayoutStates", "error in parsing id");
                }
            }
            try {
                int eventType = xml.getEventType();
                Constraint constraint = null;
                // The event types are the XmlPullParser constants: 0 START_DOCUMENT, 1
                // END_DOCUMENT, 2 START_TAG, 3 END_TAG. The loop also stops at the closing
                // ConstraintSet tag.
                for (; eventType != 1; eventType = xml.next()) {
                    if (eventType != 0) {
                        // 3 is the PropertySet section, which the tag switch leaves as is. Unknown
                        // tags get -1 and are skipped.
                        int section = 3;
                        if (eventType != 2) {
                            if (eventType == 3) {
                                String name = xml.getName();
                                if ("ConstraintSet".equals(name)) {
                                    break;
                                }
                                // A closing Constraint tag, matched ignoring case, stores the
                                // built constraint by its view id and starts afresh.
                                if (name.equalsIgnoreCase("Constraint")) {
                                    copy.constraints.put(constraint.viewId, constraint);
                                    constraint = null;
                                }
                            }
                        } else {
                            String name2 = xml.getName();
                            switch (name2) {
                                case "Layout":
                                    section = 5;
                                    break;
                                case "Motion":
                                    section = 6;
                                    break;
                                case "PropertySet":
                                    break;
                                case "Transform":
                                    section = 4;
                                    break;
                                case "Guideline":
                                    section = 1;
                                    break;
                                case "Barrier":
                                    section = 2;
                                    break;
                                case "CustomAttribute":
                                    section = 7;
                                    break;
                                case "Constraint":
                                    section = 0;
                                    break;
                                default:
                                    section = -1;
                                    break;
                            }
                            switch (section) {
                                case 0:
                                    constraint = ConstraintSet.createConstraint(context, Xml.asAttributeSet(xml));
                                    break;
                                case 1:
                                    constraint = ConstraintSet.createConstraint(context, Xml.asAttributeSet(xml));
                                    constraint.layout.guideline = true;
                                    break;
                                case 2:
                                    constraint = ConstraintSet.createConstraint(context, Xml.asAttributeSet(xml));
                                    constraint.layout.helperType = 1;
                                    break;
                                // Child sections outside an open Constraint throw, naming the
                                // parser line.
                                case 3:
                                    if (constraint != null) {
                                        constraint.propertySet.fill(context, Xml.asAttributeSet(xml));
                                        break;
                                    } else {
                                        throw new RuntimeException("XML parser error must be within a Constraint " + xml.getLineNumber());
                                    }
                                case 4:
                                    if (constraint != null) {
                                        constraint.transform.fill(context, Xml.asAttributeSet(xml));
                                        break;
                                    } else {
                                        throw new RuntimeException("XML parser error must be within a Constraint " + xml.getLineNumber());
                                    }
                                case 5:
                                    if (constraint != null) {
                                        constraint.layout.fill(context, Xml.asAttributeSet(xml));
                                        break;
                                    } else {
                                        throw new RuntimeException("XML parser error must be within a Constraint " + xml.getLineNumber());
                                    }
                                case 6:
                                    if (constraint != null) {
                                        constraint.motion.fill(context, Xml.asAttributeSet(xml));
                                        break;
                                    } else {
                                        throw new RuntimeException("XML parser error must be within a Constraint " + xml.getLineNumber());
                                    }
                                case 7:
                                    if (constraint != null) {
                                        CustomAttribute.parse(context, xml, constraint.customAttributes);
                                        break;
                                    } else {
                                        throw new RuntimeException("XML parser error must be within a Constraint " + xml.getLineNumber());
                                    }
                                default:
                                    break;
                            }
                        }
                    } else {
                        xml.getName();
                    }
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            ((SparseArray) this.secondary).put(identifier, copy);
            break;
        }
    }

    /**
     * action must be 4, for pre info, or 8, for post info. If the entry lacks that bit, null is
     * returned without checking action.
     */
    public HolderInfo popInfo(ViewKey entity, int action) {
        ObjectMap objectMap = (ObjectMap) this.primary;
        int index = objectMap.indexOfKey(entity);
        if (index < 0) {
            return null;
        }
        ViewInfo viewInfo = (ViewInfo) objectMap.valueAt(index);
        if (viewInfo != null && (viewInfo.flags & action) != 0) {
            int remaining = (~action) & viewInfo.flags;
            viewInfo.flags = remaining;
            HolderInfo holderInfo;
            if (action == 4) {
                holderInfo = viewInfo.preInfo;
            } else if (action == 8) {
                holderInfo = viewInfo.postInfo;
            } else {
                throw new IllegalArgumentException("Must provide flag PRE or POST");
            }
            // 12 covers both bits. Once neither remains, the entry is removed and returned to the
            // pool. holderInfo was read before the fields are cleared, so the returned value
            // survives the reset.
            if ((remaining & 12) == 0) {
                objectMap.removeAt(index);
                viewInfo.flags = 0;
                viewInfo.preInfo = null;
                viewInfo.postInfo = null;
                ViewInfo.pool.release(viewInfo);
            }
            return holderInfo;
        }
        return null;
    }

    public void putPostInfo(ViewKey entity, HolderInfo info) {
        ObjectMap objectMap = (ObjectMap) this.primary;
        ViewInfo viewInfo = (ViewInfo) objectMap.getOrDefault(entity, null);
        if (viewInfo == null) {
            // A pooled entry is created on first use. Bit 8 is what popInfo(entity, 8) consumes.
            viewInfo = ViewInfo.obtain();
            objectMap.put(entity, viewInfo);
        }
        viewInfo.postInfo = info;
        viewInfo.flags |= 8;
    }

    public void ensureCapacity(int length) {
        int newLength;
        int[] slots = (int[]) this.primary;
        if (slots == null) {
            // The first allocation has max(length, 10) + 1 slots, for example 11 for a length of
            // 5, so index length is always valid.
            int max = Math.max(length, 10);
            int[] created = new int[max + 1];
            this.primary = created;
            Arrays.fill(created, -1);
        } else if (length >= slots.length) {
            // Doubles from the current length until it exceeds length: 11 slots that must hold
            // index 30 grow to 22, then 44. New slots are filled with -1 like the rest.
            for (newLength = slots.length; newLength <= length; newLength *= 2) {
            }
            int[] grown = new int[newLength];
            System.arraycopy(slots, 0, grown, 0, slots.length);
            this.primary = grown;
            Arrays.fill(grown, slots.length, grown.length, -1);
        }
    }

    public void insertGap(int position, int count) {
        int[] slots = (int[]) this.primary;
        // Does nothing when there are no slots or position is past the end.
        if (slots == null || position >= slots.length) {
            return;
        }
        int end = position + count;
        // Afterwards the array is longer than end, so the copy length below is at least 1.
        ensureCapacity(end);
        int[] grown = (int[]) this.primary;
        // Shifts right by count, and the last count slots drop off. With position 3 and count 2,
        // slot 3 moves to 5, slots 3–4 are cleared and an entry at 7 moves to 9.
        System.arraycopy(grown, position, grown, end, (grown.length - position) - count);
        Arrays.fill((int[]) this.primary, position, end, -1);
        Object obj = this.secondary;
        if (obj != null) {
            List list = (List) obj;
            for (int index = list.size() - 1; index >= 0; index--) {
                GapEntry gapEntry = (GapEntry) ((List) this.secondary).get(index);
                int entryPosition = gapEntry.position;
                if (entryPosition >= position) {
                    gapEntry.position = entryPosition + count;
                }
            }
        }
    }

    public void removeGap(int position, int count) {
        int[] slots = (int[]) this.primary;
        if (slots == null || position >= slots.length) {
            return;
        }
        int end = position + count;
        ensureCapacity(end);
        int[] grown = (int[]) this.primary;
        // Shifts left by count and clears the last count slots. With position 3 and count 2,
        // entries at 3 or 4 are dropped and one at 9 becomes 7.
        System.arraycopy(grown, end, grown, position, (grown.length - position) - count);
        int[] shifted = (int[]) this.primary;
        Arrays.fill(shifted, shifted.length - count, shifted.length, -1);
        Object obj = this.secondary;
        if (obj != null) {
            List list = (List) obj;
            // Walks backwards so that removing by index never skips the next entry.
            for (int index = list.size() - 1; index >= 0; index--) {
                GapEntry gapEntry = (GapEntry) ((List) this.secondary).get(index);
                int entryPosition = gapEntry.position;
                if (entryPosition >= position) {
                    if (entryPosition < end) {
                        ((List) this.secondary).remove(index);
                    } else {
                        gapEntry.position = entryPosition - count;
                    }
                }
            }
        }
    }

    public void removeInfo(ViewKey entity) {
        SparseLongMap sparseLongMap = (SparseLongMap) this.secondary;
        // Matches by identity (==) from the highest index down and stops at the first hit, so only
        // one mapping to entity is dropped.
        int index = sparseLongMap.size() - 1;
        while (true) {
            if (index < 0) {
                break;
            } else if (entity == sparseLongMap.valueAt(index)) {
                // Mark the slot deleted; the map compacts itself later.
                Object[] values = sparseLongMap.values;
                Object obj = values[index];
                Object obj2 = SparseLongMap.DELETED;
                if (obj != obj2) {
                    values[index] = obj2;
                    sparseLongMap.garbage = true;
                }
                break;
            } else {
                index--;
            }
        }
        // The removed entry is reset before it goes back to the pool.
        ViewInfo viewInfo = (ViewInfo) ((ObjectMap) this.primary).remove(entity);
        if (viewInfo != null) {
            viewInfo.flags = 0;
            viewInfo.preInfo = null;
            viewInfo.postInfo = null;
            ViewInfo.pool.release(viewInfo);
        }
    }

    public void setPaddedBounds(int width, int height, int childWidth, int childHeight) {
        OverlayInsets overlayInsets = (OverlayInsets) this.secondary;
        overlayInsets.bounds.set(width, height, childWidth, childHeight);
        Rect rect = overlayInsets.padding;
        // The raw bounds are kept as given and the padded ones are passed on. Bounds (0, 0, 100,
        // 50) with 4 px padding on every side become (4, 4, 104, 54).
        OverlayInsets.setBounds(overlayInsets, width + rect.left, height + rect.top, childWidth + rect.right, childHeight + rect.bottom);
    }

    public void postResult(PostRequest postRequest) {
        int code = postRequest.code;
        Handler handler = (Handler) this.secondary;
        ResultCallback callback = (ResultCallback) this.primary;
        // Code 0 passes the value on; any other code is passed instead. Both are posted, so the
        // callback runs on the handler's thread after this method returns.
        if (code == 0) {
            handler.post(new ActionTask(callback, 4, postRequest.value));
        } else {
            handler.post(new PostAction(callback, code, 0));
        }
    }

    /**
     * Looks for the app's icon on the current screen, then goes back via the bottom-right control
     * if needed, opens the app list and pages through it. Returns true only after tapping a found
     * icon.
     */
    public boolean launchApp(AndroidAutoSession aa, BackgroundTask backgroundTask, int width, int height, NavigationApp app, BikeStatusTracker statusTracker) {
        try {
            Intrinsics.checkNotNullParameter(aa, "aa");
            Intrinsics.checkNotNullParameter(app, "app");
            com.google.android.material.datepicker.l_2 frame = captureScreen(width, height, backgroundTask, this, aa);
            if (frame == null) {
                return false;
            }
            // onHome only feeds the log line.
            boolean onHome = hasLightStripe(frame);
            String appsLabel = "apps";
            String bottomLabel = onHome ? "inicio" : "apps";
            LicenseRemote.log("AaLauncher", app + " inicio: abajo=" + bottomLabel + " " + frame.a + "x" + frame.b + " " + width + "x" + height);
            Pair found = findIconCenter(app, this, frame, true);
            if (found != null) {
                aa.tap(((Number) found.first).intValue(), ((Number) found.second).intValue());
                return true;
            }
            Pair foundAnywhere = findIconCenter(app, this, frame, false);
            if (foundAnywhere != null) {
                aa.tap(((Number) foundAnywhere.first).intValue(), ((Number) foundAnywhere.second).intValue());
                return true;
            }
            statusTracker.report("Buscando en las apps\u2026");
            int attempt = 0;
            int screenHeight;
            // Taps (764, height − 41) at most twice while the stripe shows, recapturing after each
            // tap so the checks below see the latest frame. A session height of 480 gives y 439.
            // screenHeight is reread from the session on every pass.
            while (true) {
                screenHeight = aa.height;
                if (attempt >= 2) {
                    break;
                }
                if (hasLightStripe(frame)) {
                    screenHeight -= 41;
                    aa.tap(764, screenHeight);
                    scrollUntilChanged(this, backgroundTask, width, height, aa, frame);
                    frame = captureScreen(width, height, backgroundTask, this, aa);
                    if (frame == null) {
                        return false;
                    }
                    LicenseRemote.log("AaLauncher", "a inicio: abajo=".concat(hasLightStripe(frame) ? "inicio" : "apps"));
                }
                attempt++;
            }
            // The stripe is still present after both taps, so the method gives up.
            if (hasLightStripe(frame)) {
                return false;
            }
            aa.tap(764, screenHeight - 41);
            scrollUntilChanged(this, backgroundTask, width, height, aa, frame);
            com.google.android.material.datepicker.l_2 opened = captureScreen(width, height, backgroundTask, this, aa);
            if (opened == null) {
                return false;
            }
            // An unchanged screen gets one retry after 800 ms; a second unchanged frame gives up.
            if (isSameFrame(frame, opened)) {
                LicenseRemote.log("AaLauncher", "la lista de apps no se abri\u00f3, reintento");
                Thread.sleep(800L);
                aa.tap(764, screenHeight - 41);
                scrollUntilChanged(this, backgroundTask, width, height, aa, frame);
                opened = captureScreen(width, height, backgroundTask, this, aa);
                if (opened == null) {
                    return false;
                }
                if (isSameFrame(frame, opened)) {
                    LicenseRemote.log("AaLauncher", "la lista de apps no se abri\u00f3");
                    return false;
                }
            }
            LicenseRemote.log("AaLauncher", "tras abrir lista: abajo=".concat(hasLightStripe(opened) ? "inicio" : appsLabel));
            // The opened list must show the stripe, or the search stops.
            if (!hasLightStripe(opened)) {
                return false;
            }
            // Three swipes 300 ms apart, without checking for change; the steady-frame wait
            // follows.
            for (int swipe = 0; swipe < 3; swipe++) {
                aa.swipe(80, screenHeight - 40);
                Thread.sleep(300L);
            }
            waitForSteadyFrame(width, height, backgroundTask, this, aa);
            // Four rounds of search, swipe and wait for the page to move. One more capture is
            // searched after the last swipe.
            for (int page = 0; page < 4; page++) {
                com.google.android.material.datepicker.l_2 pageFrame = captureScreen(width, height, backgroundTask, this, aa);
                if (pageFrame == null) {
                    return false;
                }
                Pair icon = findIconCenter(app, this, pageFrame, false);
                if (icon != null) {
                    int iconX = ((Number) icon.first).intValue();
                    int iconY = ((Number) icon.second).intValue();
                    LicenseRemote.log("AaLauncher", "encontrado en " + iconX + "," + iconY);
                    aa.tap(iconX, iconY);
                    return true;
                }
                LicenseRemote.log("AaLauncher", "bajo la lista (" + page + ")");
                aa.swipe(screenHeight - 60, 100);
                scrollUntilChanged(this, backgroundTask, width, height, aa, pageFrame);
            }
            com.google.android.material.datepicker.l_2 lastFrame = captureScreen(width, height, backgroundTask, this, aa);
            if (lastFrame == null) {
                return false;
            }
            Pair icon = findIconCenter(app, this, lastFrame, false);
            if (icon != null) {
                aa.tap(((Number) icon.first).intValue(), ((Number) icon.second).intValue());
                return true;
            }
            LicenseRemote.log("AaLauncher", "no encontr\u00e9 " + app);
            return false;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so nothing is checked at runtime. At the call site T is
        // inferred as RuntimeException, so no throws clause is required there. The method never
        // returns normally.
        throw (T) thrown;
    }

    @Override
    public String toString() {
        // Only kind 2 has its own text.
        switch (this.kind) {
            case 2:
                return "Bounds{lower=" + (Bound) this.primary + " upper=" + (Bound) this.secondary + "}";
            default:
                return super.toString();
        }
    }

    public AppDrawerFinder(int i) {
        this.kind = i;
        // Kind 12 gets the maps used by popInfo, putPostInfo and removeInfo; every other value
        // gets two SparseIntArrays.
        switch (i) {
            case 12:
                this.primary = new ObjectMap();
                this.secondary = new SparseLongMap();
                return;
            default:
                this.primary = new SparseIntArray();
                this.secondary = new SparseIntArray();
                return;
        }
    }

    public AppDrawerFinder(ActionBarDelegate actionBarDelegate, SettingsScreen settingsScreen) {
        this.kind = 8;
        this.secondary = actionBarDelegate;
        this.primary = settingsScreen;
    }

    public AppDrawerFinder(OverlayInsets overlayInsets) {
        this.kind = 14;
        this.secondary = overlayInsets;
    }

    /**
     * Two colours, placed at positions 0 and 1.
     */
    public AppDrawerFinder(int first, int second) {
        this.kind = 0;
        this.primary = new int[]{first, second};
        this.secondary = new float[]{0.0f, 1.0f};
    }

    /**
     * Three colours, placed at 0, 0.5 and 1.
     */
    public AppDrawerFinder(int first, int second, int third) {
        this.kind = 0;
        this.primary = new int[]{first, second, third};
        this.secondary = new float[]{0.0f, 0.5f, 1.0f};
    }

    /**
     * positions must hold at least as many items as colors, and a null item fails on unboxing.
     */
    public AppDrawerFinder(ArrayList colors, ArrayList positions) {
        this.kind = 0;
        int size = colors.size();
        this.primary = new int[size];
        this.secondary = new float[size];
        for (int i = 0; i < size; i++) {
            ((int[]) this.primary)[i] = (Integer) colors.get(i);
            ((float[]) this.secondary)[i] = (Float) positions.get(i);
        }
    }

    public AppDrawerFinder(LayoutHelper layoutHelper) {
        this.kind = 11;
        this.primary = layoutHelper;
        ViewBoundsRect viewBoundsRect = new ViewBoundsRect();
        // flags stay 0 until a search sets them.
        viewBoundsRect.flags = 0;
        this.secondary = viewBoundsRect;
    }

    public AppDrawerFinder(EditText editText) {
        this.kind = 6;
        this.primary = editText;
        TextWatcherAdapter textWatcherAdapter = new TextWatcherAdapter(editText);
        this.secondary = textWatcherAdapter;
        editText.addTextChangedListener(textWatcherAdapter);
        // A lazy singleton, checked again under the lock. A failed class lookup is swallowed, so
        // the instance is still created and changeWatcher keeps its earlier value.
        if (DynamicLayoutHack.instance == null) {
            Object obj = DynamicLayoutHack.lock;
            synchronized (obj) {
                if (DynamicLayoutHack.instance == null) {
                    DynamicLayoutHack dynamicLayoutHack = new DynamicLayoutHack();
                    try {
                        // false loads the class without running its static initialiser.
                        DynamicLayoutHack.changeWatcher = Class.forName("android.text.DynamicLayout$ChangeWatcher", false, DynamicLayoutHack.class.getClassLoader());
                    } catch (Throwable unused) {
                    }
                    DynamicLayoutHack.instance = dynamicLayoutHack;
                }
            }
        }
        editText.setEditableFactory(DynamicLayoutHack.instance);
    }

    public AppDrawerFinder(Matcher matcher, String str) {
        this.kind = 3;
        // input is only null-checked, not kept.
        Intrinsics.checkNotNullParameter(str, "input");
        this.primary = matcher;
    }

    public AppDrawerFinder(Object obj, int i, Object obj2) {
        this.kind = i;
        this.primary = obj;
        this.secondary = obj2;
    }
}
