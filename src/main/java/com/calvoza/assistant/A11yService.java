/*
 * The accessibility service: lets the assistant read the screen's text, tap a button by its view
 * id or its text (WhatsApp's Send for scheduled messages), and wakes the assistant on a long
 * Volume Up press when that setting is on.
 */
package com.calvoza.assistant;

import android.accessibilityservice.AccessibilityService;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class A11yService extends AccessibilityService {
    static volatile A11yService inst;
    private long volDownAt;

    @Override protected void onServiceConnected() { inst = this; }

    @Override public void onDestroy() { if (inst == this) inst = null; super.onDestroy(); }

    @Override public void onAccessibilityEvent(AccessibilityEvent e) {}

    @Override public void onInterrupt() {}

    /** A Volume Up held for 800 ms or more wakes the assistant; the key still changes the volume. */
    @Override protected boolean onKeyEvent(KeyEvent e) {
        if (e.getKeyCode() != KeyEvent.KEYCODE_VOLUME_UP || !Prefs.volWake(this)) return false;
        if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0) volDownAt = e.getEventTime();
        else if (e.getAction() == KeyEvent.ACTION_UP && volDownAt > 0) {
            long held = e.getEventTime() - volDownAt; volDownAt = 0;
            AssistantService s = AssistantService.inst;
            if (held >= 800 && s != null) { s.wakeNow(); return true; }
        }
        return false;
    }

    /** Clicks the node itself or its nearest clickable parent. */
    private static boolean click(List<AccessibilityNodeInfo> nodes) {
        if (nodes == null) return false;
        for (AccessibilityNodeInfo n : nodes) {
            for (AccessibilityNodeInfo p = n; p != null; p = p.getParent())
                if (p.isClickable() && p.isEnabled()) return p.performAction(AccessibilityNodeInfo.ACTION_CLICK);
        }
        return false;
    }

    boolean tapId(String viewId) {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        return root != null && click(root.findAccessibilityNodeInfosByViewId(viewId));
    }

    /** Clicks the first node whose text or description holds the text, case ignored. */
    boolean tapText(String text) {
        if (text == null || text.isEmpty()) return false;
        List<AccessibilityNodeInfo> hits = new ArrayList<>();
        find(getRootInActiveWindow(), text.toLowerCase(Locale.ROOT), hits);
        return click(hits);
    }

    private static CharSequence label(AccessibilityNodeInfo n) { return n.getText() != null ? n.getText() : n.getContentDescription(); }

    private static void find(AccessibilityNodeInfo n, String text, List<AccessibilityNodeInfo> out) {
        if (n == null) return;
        CharSequence t = label(n);
        if (t != null && t.toString().toLowerCase(Locale.ROOT).contains(text)) out.add(n);
        for (int i = 0; i < n.getChildCount(); i++) find(n.getChild(i), text, out);
    }

    /** The visible text and content descriptions of the active window, one per line. */
    String screenText() {
        StringBuilder b = new StringBuilder();
        collect(getRootInActiveWindow(), b);
        return b.toString().trim();
    }

    private static void collect(AccessibilityNodeInfo n, StringBuilder b) {
        if (n == null) return;
        CharSequence t = label(n);
        if (t != null && t.toString().trim().length() > 0) b.append(t).append('\n');
        for (int i = 0; i < n.getChildCount(); i++) collect(n.getChild(i), b);
    }
}
