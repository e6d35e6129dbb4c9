// Stand-in for the uni-app runtime's reflection helper: calls a method by name (a static one where instance is null).
package io.dcloud.common.adapter.util;

public class PlatformUtil {
    public static Object invokeMethod(String className, String methodName, Object instance) {
        return invokeMethod(className, methodName, instance, new Class[0], new Object[0]);
    }

    public static Object invokeMethod(String className, String methodName, Object instance, Class[] types, Object[] args) {
        try {
            return Class.forName(className).getMethod(methodName, types).invoke(instance, args);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
