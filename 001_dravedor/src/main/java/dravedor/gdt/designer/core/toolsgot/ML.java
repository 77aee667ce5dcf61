/*
 * Passes text through unchanged, since convert returns its argument as is.
 */
package dravedor.gdt.designer.core.toolsgot;

/**
 * 文本转换，目前原样返回
 */
public class ML {
	public static String convert(String content) {
        return content;
	}
}
