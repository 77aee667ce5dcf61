package info.dravedor.got.tool;

/**
 * 切换当前层
 */
public class SwitchCurrentLayerDialog {
	// 当前层
	public static String layer;
}
