/*
 * Exercises a set of small library helpers one by one, under Robolectric where they touch Android
 * views, parcels or accessibility objects. The helpers cover array-map views, a line splitter, a
 * locale list, a centring snap helper, an accessibility scroll delegate and a key listener that
 * deletes images whole. The rest are a saved boolean state, node-group collection, a one-shot
 * result update, a suspend and resume step, process lifecycle start handling, collection item
 * info, a dead-client cleanup and a menu expand listener wrapper. Each test builds its objects
 * directly, setting fields where no constructor does, and checks one behaviour.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.TextKeyListener;
import android.text.style.ImageSpan;
import android.view.AbsSavedState;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction;
import android.view.accessibility.AccessibilityNodeInfo.CollectionItemInfo;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.MultiInstanceInvalidationService;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
    /**
     * The Robolectric application, used as the context for the views built here.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void arrayMapViewsFollowTheSetContractsAndWriteThrough() {
        ArrayMapImpl map = new ArrayMapImpl();
        Map<Object, Object> same = new HashMap<>();
        for (Object[] pair : new Object[][] {{"a", 1}, {"b", null}, {"c", 3}}) {
            map.put(pair[0], pair[1]);
            same.put(pair[0], pair[1]);
        }
        // The second argument picks the view: 1 gives the keys and 0 gives the entries, both
        // backed by the same map.
        ArrayMapView keys = new ArrayMapView(map, 1);
        ArrayMapView entries = new ArrayMapView(map, 0);
        assertTrue(keys.equals(same.keySet()));
        assertEquals(same.keySet().hashCode(), keys.hashCode());
        assertTrue(entries.equals(same.entrySet()));
        assertEquals(same.entrySet().hashCode(), entries.hashCode());
        // An entry matches only when both key and value are equal, and "b" maps to null, not 0.
        assertFalse(entries.contains(new SimpleEntry<>("b", 0)));
        // Replacing a value leaves the size alone, so addAll reports no change
        assertFalse(entries.addAll(Collections.singleton(new SimpleEntry<>("a", 5))));
        assertEquals(5, map.get("a"));
        // retainAll removes "b" from the map itself, so a second remove of "b" finds nothing.
        assertTrue(keys.retainAll(Arrays.asList("a", "c")));
        assertFalse(keys.remove("b"));
        assertEquals(Arrays.asList("a", "c"), Arrays.asList(keys.toArray()));
    }

    @Test
    public void lineIteratorSplitsOnEachKindOfBreak() {
        List<Object> lines = new ArrayList<>();
        // "\r\n", a lone "\r" and "\n" each end one line. The blank line and the text after the
        // final "\n" both give empty strings.
        new LineIterator("a\r\nb\rc\n\nd\n").forEachRemaining(lines::add);
        assertEquals(Arrays.asList("a", "b", "c", "", "d", ""), lines);
    }

    @Test
    public void localeListWrapperReadsCommaSeparatedTags() {
        LocaleListWrapper list = LocaleListWrapper.forLanguageTags("en-US,fr");
        assertEquals("[en_US,fr]", list.toString());
        assertEquals(LocaleListWrapper.forLanguageTags("en-US,fr"), list);
        assertEquals(LocaleListWrapper.forLanguageTags("en-US,fr").hashCode(), list.hashCode());
        // A trailing comma adds an empty tag, read as the root locale
        assertEquals(2, LocaleListWrapper.forLanguageTags("en,").localeList.locales.size());
        // An empty string returns the shared EMPTY instance instead of a new list.
        assertSame(LocaleListWrapper.EMPTY, LocaleListWrapper.forLanguageTags(""));
    }

    @Test
    public void centerSnapHelperScrollsTheNearestChildToTheCentre() {
        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LayoutManagerBase() {
            public boolean canScrollHorizontally() {
                return true;
            }

            public boolean canScrollVertically() {
                return false;
            }
        });
        // The 1040-pixel-wide view with 20 pixels of padding on each side has its content centre
        // at 20 + 1000 / 2 = 520.
        recyclerView.setPadding(20, 0, 20, 0);
        recyclerView.layout(0, 0, 1040, 100);
        View far = new View(context);
        View near = new View(context);
        recyclerView.addView(far);
        recyclerView.addView(near);
        // far's centre is at 150, 370 pixels from 520. near's centre is at 500, 20 pixels away, so
        // near is chosen.
        far.layout(0, 0, 300, 100);
        near.layout(400, 0, 600, 40);
        CenterSnapHelper helper = new CenterSnapHelper();
        helper.recyclerView = recyclerView;
        helper.snapToCenterView();
        // Centre 520, near's centre 500; y cannot scroll, so near's y offset is ignored
        assertEquals(-20, recyclerView.getScrollX());
        assertEquals(0, recyclerView.getScrollY());
    }

    @Test
    public void nestedScrollDelegatePagesWithinTheScrollRange() {
        NestedScrollView view = new NestedScrollView(context);
        View content = new View(context);
        view.addView(content);
        view.layout(0, 0, 100, 500);
        content.layout(0, 0, 100, 1700);
        // The view is 500 tall and the content 1700, so the scroll range is 0..1200.
        NestedScrollAccessibilityDelegate delegate = new NestedScrollAccessibilityDelegate(3);
        view.scrollTo(0, 900);
        // A page is the view height: 900 + 500 = 1400, which is clamped to 1200.
        assertTrue(delegate.performAccessibilityAction(view, android.R.id.accessibilityActionScrollDown, null));
        assertEquals(1200, view.getScrollY());
        // At the bottom of the range, forward cannot scroll and answers false.
        assertFalse(delegate.performAccessibilityAction(view, AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null));
        view.scrollTo(0, 300);
        // 300 - 500 = -200, which is clamped to 0.
        assertTrue(delegate.performAccessibilityAction(view, android.R.id.accessibilityActionScrollUp, null));
        assertEquals(0, view.getScrollY());
        assertFalse(delegate.performAccessibilityAction(view, AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, null));
        // At the top only forward and down are offered
        AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain();
        delegate.onInitializeAccessibilityNodeInfo(view, new NodeInfoWrapper(info));
        assertTrue(info.getActionList().contains(AccessibilityAction.ACTION_SCROLL_DOWN));
        assertFalse(info.getActionList().contains(AccessibilityAction.ACTION_SCROLL_BACKWARD));
    }

    @Test
    public void keyListenerWrapperDeletesAnImageAsOneUnitElseDelegates() {
        SpannableStringBuilder text = new SpannableStringBuilder("abXYc");
        // The span covers "XY" at indices 2..4, standing for one image.
        text.setSpan(new ImageSpan(new ColorDrawable()), 2, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        KeyListenerWrapper wrapper = new KeyListenerWrapper(TextKeyListener.getInstance());
        Selection.setSelection(text, 2);
        int forward = KeyEvent.KEYCODE_FORWARD_DEL;
        // With the cursor at 2, just before the span, forward delete removes the whole span in one
        // step.
        assertTrue(wrapper.onKeyDown(null, text, forward, new KeyEvent(KeyEvent.ACTION_DOWN, forward)));
        assertEquals("abc", text.toString());
        // With no image next to the cursor, the wrapped listener deletes one character
        int back = KeyEvent.KEYCODE_DEL;
        // The cursor now sits between "b" and "c", so backspace removes "b".
        wrapper.onKeyDown(null, text, back, new KeyEvent(KeyEvent.ACTION_DOWN, back));
        assertEquals("ac", text.toString());
    }

    @Test
    public void booleanSavedStateReadsOnlyAnExactOneAsTrue() {
        BooleanSavedState state = new BooleanSavedState(AbsSavedState.EMPTY_STATE);
        state.flagValue = true;
        Parcel parcel = Parcel.obtain();
        // The saved state is written to the parcel and then read back from its start.
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertTrue(BooleanSavedState.CREATOR.createFromParcel(parcel).flagValue);
        // The flag is the last int written
        parcel.setDataPosition(parcel.dataSize() - 4);
        // The int read back as the flag is overwritten with 2, which does not count as true.
        parcel.writeInt(2);
        parcel.setDataPosition(0);
        assertFalse(BooleanSavedState.CREATOR.createFromParcel(parcel).flagValue);
    }

    @Test
    public void nodeGroupListsItsChildrenOnceBeforeNestedOnes() {
        LayoutNode a = new LayoutNode();
        LayoutNode b = new LayoutNode();
        LayoutNode c = new LayoutNode();
        NodeGroup inner = group(1, c);
        // a comes twice, and the last slot is past childCount
        NodeGroup outer = group(4, a, inner, b, a, new LayoutNode());
        NodeSet set = new NodeSet();
        outer.collect(0, set, new ArrayList());
        // Direct children come first, in order and with the repeated a dropped. The inner group's
        // child c follows.
        assertEquals(Arrays.asList(a, inner, b, c), set.nodes);
    }

    private static NodeGroup group(int childCount, LayoutNode... children) {
        NodeGroup group = new NodeGroup() { };
        group.children = children;
        group.childCount = childCount;
        return group;
    }

    @Test
    public void atomicUpdateFillsOnlyAHolderStillPointingAtIt() {
        ResultHolder holder = new ResultHolder();
        AtomicUpdateRunnable update = new AtomicUpdateRunnable(holder, () -> "done");
        // The update writes only while the holder still points at this runnable, and it then
        // replaces that reference with the result.
        holder.value = update;
        update.run();
        assertEquals("done", holder.value);
        // This runnable is not in the holder, so it neither calls its source nor changes the
        // value.
        new AtomicUpdateRunnable(holder, () -> {
            throw new AssertionError("stale update read its source");
        }).run();
        assertEquals("done", holder.value);
    }

    @Test
    public void suspendResumeStateReentersWithTheStoredResult() {
        List<Object> requests = new ArrayList<>();
        CompletionContinuation[] parked = new CompletionContinuation[1];
        // The delegate records the request, keeps the continuation and answers SUSPENDED, so
        // awaitResult returns without a result.
        SuspendDelegate delegate = (request, resume) -> {
            requests.add(request);
            parked[0] = resume;
            return ContinuationImplBase.SUSPENDED;
        };
        Object[] completed = new Object[1];
        assertSame(ContinuationImplBase.SUSPENDED, BaseResult.awaitResult(delegate, "request", r -> completed[0] = r));
        // Resuming hands "result" to the completion callback.
        parked[0].resumeWith("result");
        // Resuming goes on after the suspension point; the delegate is not asked again
        assertEquals("result", completed[0]);
        assertEquals(Collections.singletonList("request"), requests);
    }

    @Test
    public void processLifecycleStartsOnFirstStartAndLaterCancelsTheStop() {
        // The first dispatchStart moves the registry to STARTED.
        ProcessLifecycle lifecycle = new ProcessLifecycle();
        lifecycle.dispatchStart();
        // A second start does nothing; with no handler set, acting would throw
        lifecycle.dispatchStart();
        assertEquals(LifecycleState.STARTED, lifecycle.registry.state);
        // With a handler set and the counter back at 0, a pending stop is posted 700 ms ahead.
        lifecycle.handler = new Handler(Looper.getMainLooper());
        lifecycle.startedCount = 0;
        lifecycle.handler.postDelayed(lifecycle.stopRunnable, 700);
        // This start is again a first start, so it removes the pending stop before it can run.
        lifecycle.dispatchStart();
        assertFalse(lifecycle.handler.hasCallbacks(lifecycle.stopRunnable));
    }

    @Test
    public void collectionItemInfoPassesSelectedLast() {
        // obtain takes the selected flag first, followed by row index, row span, column index and
        // column span.
        CollectionItemInfo info = (CollectionItemInfo) CollectionItemInfoCompat.obtain(true, 1, 2, 3, 4).info;
        assertEquals(Arrays.asList(1, 2, 3, 4),
                Arrays.asList(info.getRowIndex(), info.getRowSpan(), info.getColumnIndex(), info.getColumnSpan()));
        assertTrue(info.isSelected());
    }

    @Test
    public void invalidationCallbackListForgetsADeadClient() {
        MultiInstanceInvalidationService service = new MultiInstanceInvalidationService();
        service.clientNames.put(1, "one.db");
        service.clientNames.put(2, "two.db");
        // A dead callback's cookie is the client id, so client 1's database name is removed and
        // client 2's stays.
        new InvalidationCallbackList(service).onCallbackDied((InvalidationCallback) () -> null, 1);
        assertEquals(Collections.singletonMap(2, "two.db"), service.clientNames);
    }

    @Test
    public void menuExpandListenerWrapperPassesTheMappedItem() {
        MenuItem mapped = new RoboMenuItem(2);
        List<MenuItem> seen = new ArrayList<>();
        // The first argument maps the platform item given by the menu to the item passed to the
        // listener.
        MenuExpandListenerWrapper wrapper = new MenuExpandListenerWrapper(item -> mapped,
                new MenuItem.OnActionExpandListener() {
                    public boolean onMenuItemActionExpand(MenuItem given) {
                        return seen.add(given);
                    }

                    public boolean onMenuItemActionCollapse(MenuItem given) {
                        return !seen.add(given);
                    }
                });
        MenuItem item = new RoboMenuItem(1);
        // Each callback gets the mapped item and its result is passed back, so expand answers true
        // and collapse answers false.
        assertTrue(wrapper.onMenuItemActionExpand(item));
        assertFalse(wrapper.onMenuItemActionCollapse(item));
        assertEquals(Arrays.asList(mapped, mapped), seen);
    }
}
