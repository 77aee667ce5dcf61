// skeleton until issue 8
package dravedor.gdt.designer.ui;

public class AnalysisResultPage {
	public static AnalysisResultPage getInstance() {
		return new AnalysisResultPage();
	}

	public void show() {
	}
}
