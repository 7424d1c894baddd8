// Stand-in for the Flutter embedding's StandardMessageCodec: arguments travel here already
// decoded (Integer, Long, Double, String, Boolean, null, List, Map), so it holds no logic.
package io.flutter.plugin.common;

public class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
