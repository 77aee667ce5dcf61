/*
 * A custom SWT composite holding one bordered, vertically scrolling list of date and time pattern
 * strings. The list fills the whole composite minus a 5-pixel margin on every side.
 */
package info.dravedor.got.tool.display;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

public class CompositeDateTime extends Composite {
	List list;
	Text text;
	/**
	 * Create the composite.
	 */
	public CompositeDateTime(Composite parent, int style) {
		super(parent, style);
		setLayout(new FormLayout());
		
		list = new List(this, SWT.BORDER | SWT.V_SCROLL);
		FormData fd_list = new FormData();
		// Each edge is attached at 0% or 100% of the parent with a ±5 offset, so the list keeps
		// its 5-pixel inset whenever the composite is resized.
		fd_list.top = new FormAttachment(0, 5);
		fd_list.left = new FormAttachment(0, 5);
		fd_list.right = new FormAttachment(100, -5);
		fd_list.bottom = new FormAttachment(100, -5);
		list.setLayoutData(fd_list);
		
		// Entries appear in the order they are added, so a selection index maps to this sequence:
		// 0 is "yyyy" and 9 is "MM-dd HH:mm:ss".
		list.add("yyyy");
		list.add("yyyy-MM");
		list.add("yyyy-MM-dd");
		list.add("MM-dd");

		list.add("yyyy-MM-dd HH:mm");
		list.add("yyyy-MM-dd HH:mm:ss");
		list.add("HH:mm:ss");
		list.add("HH:mm");
		list.add("MM-dd HH:mm");
		list.add("MM-dd HH:mm:ss");
		
		

	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
