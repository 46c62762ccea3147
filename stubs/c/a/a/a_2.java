// Replacement for the app's hidden key store: it decodes nothing and holds no key, so every index answers an empty string.
package c.a.a;

public class a_2 {
    public static String a(int index) {
        return "";
    }
}
