/*
 * Immutable value that holds one signature built by LayerJavaCode.getLayerJavaMethods.
 */
package dravedor.gdt.designer.utils;

/**
 * 层Java代码中的一个方法，签名为“方法名(参数类型,...)”
 */
public class LayerJavaMethod {

	private final String signature;

	public LayerJavaMethod(String signature) {
		this.signature = signature;
	}

	public String getSignature() {
		return signature;
	}
}
