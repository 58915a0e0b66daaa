// Stand-in for the outside expression engine's syntax error (obfuscated name kept).
package i.a.a;

public class x extends Exception {

    public x(String message) {
        super(message);
    }
}
