/*
 * Builds the method signature text stored in MethodSignature columns from a reflected Method.
 */
package dravedor.erp.framework.logging.utils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.stream.Collectors;

public class ReflectionUtils
{
    /**
     * 方法签名，如 logWeb(java.lang.String,long)
     */
    public static String getMethodSign(Method method)
    {
        // Gives name plus comma-joined getTypeName parameters, with no return type or class; a
        // method without parameters yields name().
        return method.getName() + Arrays.stream(method.getParameterTypes()).map(Class::getTypeName).collect(Collectors.joining(",", "(", ")"));
    }
}
