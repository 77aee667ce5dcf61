/*
 * Gives the display name logged for an operation, which is the id unchanged.
 */
package dravedor.erp.framework.logging.utils;

public class OperationUtils
{
    /**
     * 操作的显示名称：没有操作名称的来源，返回操作id本身
     */
    public static String getOperationName(String operationId)
    {
        return operationId;
    }
}
