// Part of the replacement for a dialog library under shrunk names (not served): the hosting activity's listener for a dialog's buttons.
package b.a.a.a.h;

public interface f_2 {
    // b and d: the other two buttons, which this replacement's one-button dialog never shows
    void b(int requestCode);

    // the positive button
    void c(int requestCode);

    void d(int requestCode);
}
