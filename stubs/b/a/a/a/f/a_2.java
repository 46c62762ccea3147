// Part of the replacement for a dialog library under shrunk names (not served): a dialog builder that can be shown.
package b.a.a.a.f;

public interface a_2 {
    // shows the dialog built so far
    void c();
}
