/*
 * Builds the main GOT screen in SWT. It has a top bar with the load button, two display check
 * boxes, a popup function menu and a hidden row of merge buttons. Below that are a title strip and
 * a horizontal sash holding a node tree and a Name/Value table, with a row of status labels under
 * the sash. The constructor must build these in its given order, because later layout attachments
 * point at controls made earlier, and its last step stores the instance in the static
 * configComposite for the listeners. Loads and reloads hand the current tree and table to a
 * LoadXMLAndBulidTree dialog, and each reload first calls init() and FormDataSyn.stopGot().
 */
package info.dravedor.got.ui;

import com.ximpleware.NavException;

import dravedor.designer.core.DesignerServer;
import dravedor.designer.got.vtd.GOTNode;
import dravedor.gdt.designer.ProjectConstants;
import dravedor.gdt.designer.core.got.validate.DoMerge;
import dravedor.gdt.designer.ui.AnalysisResultPage;

import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.tool.ExportDictionary;
import info.dravedor.got.tool.FormDataSyn;
import info.dravedor.got.tool.LoadXMLAndBulidTree;
import info.dravedor.got.tool.UserEidtForm;
import info.dravedor.got.util.GOTMessageDialog;
import info.dravedor.got.util.GOTUtil;
import info.dravedor.got.util.TreeUIUtil;

import java.awt.Toolkit;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The top bar, sash, title strip and status labels are all created with the constructor's parent
 * as their SWT parent, not this composite, so their FormData only takes effect under that parent's
 * layout.
 */
public class ConfigComposite extends Composite {
	/**
	 * Overwritten by loadTree, so after a rebuild these always point at the newest tree and table.
	 */
	public Table table;
	public Tree tree;
	// 查看控件用标题文本框
	public Text text_Label_title;

	public Label text_unsave_info;
	private Label text_op_info;
	/**
	 * Static so static code such as text_static_info() can write to them; they belong to the last
	 * instance that ran initTextLabel.
	 */
	public static Label text_op_info_version;
	public static Label text_static_info;
	public static Label label_soft;

	/**
	 * Each load or reload replaces it with a new dialog, so it holds the last one opened.
	 */
	public static LoadXMLAndBulidTree progressBar;
	/**
	 * Assigned last in the constructor; the button listeners, loadGot and reloadAfterChange reach
	 * the screen through it.
	 */
	public static ConfigComposite configComposite;
	// 加载XML后表的个数
	public static int tableNum = 0;
	// 加载XML后form的个数
	public static int formNum = 0;
	// 加载XML后业务表的个数
	public static int tableBusNum = 0;
	// 右侧选中了树中多少节点的数量
	public static int selectNum = 0;
	public Button button_restart;
	public Button button_label;
	public Button button_pre;
	public Button button_order;
	
	/**
	 * Items that buttonEnable switches on and off together; initMenu fills it.
	 */
	private List<MenuItem> menuItems_afterStart = new ArrayList<>();
	private Menu rootMenu;
	private Composite topComposite;
	private Composite mergeComposite;
	private Button buttonSave;
	public Label layer_label;

	/**
	 * Reference DPI the screen DPI is divided by: 96 on Windows, 72 on macOS, otherwise the
	 * screen's own DPI, which makes the zoom 1 there.
	 */
	private BigDecimal baseDpi;
	/**
	 * Scale for the fixed pixel sizes of the top bar and sash; sizes already computed in the
	 * constructor don't follow later changes to it.
	 */
	public BigDecimal DPIZOOM;
	public Label currentLayer;

	private SashForm mainComposite;

	private Logger log = Logger.getLogger(ConfigComposite.class);


	public ConfigComposite(Composite parent, int style) {
		super(parent, style);
		FormLayout formLayout_Form = new FormLayout();
		this.setLayout(formLayout_Form);
		Point dpi = Display.getDefault().getDPI();
		if (System.getProperty("os.name").toLowerCase().contains("windows")) {
			baseDpi = BigDecimal.valueOf(96);
		} else if (System.getProperty("os.name").toLowerCase().contains("mac")) {
			baseDpi = BigDecimal.valueOf(72);
		} else {
			baseDpi = BigDecimal.valueOf(dpi.x);
		}
		// Four decimal places, rounded half up, e.g. a Windows screen at 120 DPI gives 120 / 96 =
		// 1.2500, and 144 DPI gives 1.5000.
		DPIZOOM = BigDecimal.valueOf(dpi.x).divide(baseDpi, 4, RoundingMode.HALF_UP);
		// Must run before createTopBar and the height math below, because both read DPIZOOM.
		setDpi();
		createTopBar(parent);
		// With a zoom of 1.5, the sash starts 51 * 1.5 = 76px from the top and ends at -25 * 1.5 =
		// -37.5, which intValue truncates to -37px from the bottom.
		int sashTop = DPIZOOM.multiply(new BigDecimal(51)).intValue();
		int sashBottom = DPIZOOM.multiply(new BigDecimal(-25)).intValue();
		// The sash must be assigned before loadTree, because loadTree calls setWeights on this
		// field rather than on its argument.
		mainComposite = new SashForm(parent, SWT.HORIZONTAL);
		FormData formData = new FormData();
		formData.left = new FormAttachment(0, 5);
		formData.right = new FormAttachment(100, -5);
		formData.bottom = new FormAttachment(100, sashBottom);
		formData.top = new FormAttachment(0, sashTop);
		mainComposite.setLayoutData(formData);
		mainComposite.setLayout(new FormLayout());

		loadTree(mainComposite);
		GOTMessageDialog.init(parent);
		// initTextLabel attaches the title strip to topComposite and mainComposite, and the status
		// labels to mainComposite, so it must follow createTopBar and the sash.
		initTextLabel(parent);
		// mergeButton anchors its group to button_order, which createTopBar builds.
		mergeButton();
		configComposite = this;
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	/**
	 * 加载树
	 * 
	 * @param parent
	 */
	public void loadTree(Composite parent) {
		// Creates a fresh tree and table and overwrites the fields, so once the reload path has
		// disposed the old pair, the progress dialog receives the new widgets. Both allow
		// multi-selection; the tree's horizontal scroll bar exists but is disabled.
		tree = new Tree(parent, SWT.BORDER | SWT.H_SCROLL | SWT.MULTI | SWT.FULL_SELECTION);
		// One font serves both widgets and the table's dispose listener frees it, so the tree
		// shouldn't be kept after its table is disposed; the reload path disposes both together.
		Font font = new Font(tree.getDisplay(), "宋体", 9, SWT.NORMAL);
		tree.setFont(font);
		tree.getHorizontalBar().setEnabled(false);
		table = new Table(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.MULTI);
		table.setLinesVisible(true);
		table.setFont(font);
		table.addDisposeListener(e -> font.dispose());
		table.setHeaderVisible(true);
		TableColumn nameColumn = new TableColumn(table, SWT.NONE);
		nameColumn.setText("Name");
		TableColumn valueColumn = new TableColumn(table, SWT.NONE);
		valueColumn.setText("Value");
		// Every selection event, including one that adds to a multi-selection, refreshes the title
		// strip from the item carried by the event.
		tree.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(final Event event) {
				final TreeItem trtmNewTreeitem = (TreeItem) event.item;
				set_text_Label_title(trtmNewTreeitem);
			}
		});
		// SashForm.setWeights needs exactly one weight per child control, so the sash must hold
		// only this tree and table; the reload path disposes the old pair first to keep the count
		// at two. Equal weights split the width in half.
		mainComposite.setWeights(new int[] { 1, 1 });
	}

	/**
	 * Builds the title text as the node type, then name and id when not blank, then each of
	 * version, visible, locked, type, createdLayer and modifiedLayer that is present, always in
	 * that order, e.g. "<type> name=A id=3 locked=true". If the item maps to no node, the title is
	 * left as it was.
	 */
	public void set_text_Label_title(TreeItem trtmNewTreeitem) {
		GOTNode element = TreeUIUtil.getCurrentElement2(trtmNewTreeitem);
		if (element != null) {
			String titleInfo = element.getNodeType();
			try {
				if (StringUtils.isNotBlank(element.getName())) {
					titleInfo += " name=" + element.getName();
				}
				if (StringUtils.isNotBlank(element.getId())) {
					titleInfo += " id=" + element.getId();
				}
				if (element.hasAttribute("version")) {
					titleInfo += " version=" + element.getAttributeValue("version");
				}
				if (element.hasAttribute("visible")) {
					titleInfo += " visible=" + element.getAttributeValue("visible");
				}
				if (element.hasAttribute("locked")) {
					titleInfo += " locked=" + element.getAttributeValue("locked");
				}
				if (element.hasAttribute("type")) {
					titleInfo += " type=" + element.getAttributeValue("type");
				}
				if (element.hasAttribute("createdLayer")) {
					titleInfo += " createdLayer=" + element.getAttributeValue("createdLayer");
				}
				if (element.hasAttribute("modifiedLayer")) {
					titleInfo += " modifiedLayer=" + element.getAttributeValue("modifiedLayer");
				}
			} catch (NavException e) {
				log.error(e);
			}
			text_Label_title.setText(titleInfo);
		}
	}

	private void initTextLabel(Composite parentCom) {
		FormData formData = new FormData();
		// A top attachment to a control binds to its bottom edge, so offset -1 tucks the strip one
		// pixel under the top bar; its bottom meets the sash top.
		formData.top = new FormAttachment(topComposite, -1);
		formData.left = new FormAttachment(0, 5);
		formData.right = new FormAttachment(100, -5);
		formData.bottom = new FormAttachment(mainComposite, 0, SWT.TOP);
		// 标题
		Composite composite = new Composite(parentCom, SWT.BORDER);
		composite.setLayoutData(formData);
		composite.setLayout(new FormLayout());
		FormData dataLabel = new FormData();
		dataLabel.top = new FormAttachment(0);
		dataLabel.left = new FormAttachment(0,0);
		dataLabel.right = new FormAttachment(85,0);
		// Read-only and disabled, so the title can't be edited or focused; init hides it again on
		// every reset.
		text_Label_title = new Text(composite, SWT.READ_ONLY);
		text_Label_title.setEnabled(false);
		text_Label_title.setEditable(false);
		text_Label_title.setText("");
		text_Label_title.setLayoutData(dataLabel);
		// A bold 10-point copy of the title's current font, shared with label_soft.
		Font titleFont = text_Label_title.getFont();
		FontData data = titleFont.getFontData()[0];
		data.setStyle(SWT.BOLD);
		data.height = 10;
		titleFont = new Font(parentCom.getDisplay(), data);

		text_Label_title.setFont(titleFont);
		text_Label_title.setVisible(true);

		FormData dataLabelsoft = new FormData();
		dataLabelsoft.top = new FormAttachment(composite, 0);
		dataLabelsoft.left = new FormAttachment(text_Label_title,0, SWT.RIGHT);
		dataLabelsoft.right = new FormAttachment(100, -5);
		label_soft = new Label(composite, SWT.RIGHT);
		label_soft.setText("");
		label_soft.setForeground(parentCom.getDisplay().getSystemColor(SWT.COLOR_RED));
		label_soft.setLayoutData(dataLabelsoft);
		label_soft.setFont(titleFont);
		label_soft.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				// Opens the soft-data view only while the label is visible and at least one of the
				// three LoadXmlCore lists has entries; init hides the label, so clicks after a
				// reset do nothing.
				if (label_soft.getVisible() && ((LoadXmlCore.softDataRef != null && !LoadXmlCore.softDataRef.isEmpty())
						|| (LoadXmlCore.softDataDB != null && !LoadXmlCore.softDataDB.isEmpty())
						|| (LoadXmlCore.softDataDuplicate != null && !LoadXmlCore.softDataDuplicate.isEmpty()))) {
					GOTMessageDialog.showsoftView(LoadXmlCore.softDataRef, LoadXmlCore.softDataDB,
							LoadXmlCore.softDataDuplicate);
				}

			}
		});
		// All four status labels end 5px above the bottom and sit side by side: op info up to 40%
		// of the width, unsaved info up to 50%, statistics up to 85%, and the version up to the
		// right edge.
		int bottom = -5;
		// 启动信息提示
		text_op_info = new Label(parentCom, SWT.SHADOW_OUT | SWT.WRAP);
		text_op_info.setForeground(parentCom.getDisplay().getSystemColor(SWT.COLOR_RED));
		dataLabel = new FormData();
		// Each status label starts at the sash's bottom edge.
		dataLabel.top = new FormAttachment(mainComposite, 0, SWT.BOTTOM);
		dataLabel.left = new FormAttachment(0, 5);
		dataLabel.right = new FormAttachment(40);
		dataLabel.bottom = new FormAttachment(100, bottom);
		text_op_info.setText("");
		text_op_info.setLayoutData(dataLabel);
		text_unsave_info = new Label(parentCom, SWT.SHADOW_OUT | SWT.WRAP);
		text_unsave_info.setText("");
		text_unsave_info.setForeground(parentCom.getDisplay().getSystemColor(SWT.COLOR_RED));
		dataLabel = new FormData();
		dataLabel.top = new FormAttachment(mainComposite, 0, SWT.BOTTOM);
		dataLabel.left = new FormAttachment(text_op_info, 5);
		dataLabel.right = new FormAttachment(50, -5);
		dataLabel.bottom = new FormAttachment(100, bottom);
		text_unsave_info.setLayoutData(dataLabel);
		// 中部
		text_static_info = new Label(parentCom, SWT.SHADOW_OUT);
		text_static_info.setText("");
		text_static_info.setForeground(parentCom.getDisplay().getSystemColor(SWT.COLOR_BLUE));
		dataLabel = new FormData();
		dataLabel.top = new FormAttachment(mainComposite, 0, SWT.BOTTOM);
		dataLabel.left = new FormAttachment(text_unsave_info, 5);
		dataLabel.right = new FormAttachment(85, -5);
		dataLabel.bottom = new FormAttachment(100, bottom);
		text_static_info.setLayoutData(dataLabel);
		// 右侧
		text_op_info_version = new Label(parentCom, SWT.RIGHT | SWT.SHADOW_OUT);
		text_op_info_version.setForeground(parentCom.getDisplay().getSystemColor(SWT.COLOR_BLUE));
		text_op_info_version.setText("版本：" + ProjectConstants.getVersion());
		dataLabel = new FormData();
		dataLabel.top = new FormAttachment(mainComposite, 0, SWT.BOTTOM);
		dataLabel.left = new FormAttachment(text_static_info, 5);
		dataLabel.right = new FormAttachment(100, -5);
		dataLabel.bottom = new FormAttachment(100, bottom);
		text_op_info_version.setLayoutData(dataLabel);
		text_unsave_info.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				String content = text_unsave_info.getText();
				// Blank unsaved text means there is nothing to open, so the double-click is
				// ignored.
				if (StringUtils.isBlank(content)) {
					return;
				}
				new TreeUiBean();
			}
		});
	}

	/**
	 * 中间信息提示
	 */
	public static void text_static_info() {
		// Table and form counts are read from GotXmlDto at call time, while the selection count
		// comes from the static selectNum, so set selectNum before calling to show the current
		// selection.
		text_static_info.setText("共有" + GotXmlDto.getInstance().getTableCount() + "张表，" + GotXmlDto.getInstance().getFormCount()
				+ "画面，" + "其中业务表" + GotXmlDto.getInstance().getBusinessTableCount() + "张   " + " 当前选中" +selectNum+ "节点" );
	}

	/**
	 * 初始化控件
	 */
	public void init() {
		// Resets the screen for a new load. It clears the status labels, including the version
		// that the restart path writes back, and removes the table rows but not the tree items. It
		// also zeroes all four counters, hides the title and soft label, and gives LoadXmlCore
		// empty soft lists with softModel off.
		text_op_info.setText("");
		// 标题
		text_Label_title.setVisible(false);
		text_Label_title.setText("");
		text_static_info.setText("");
		text_unsave_info.setText("");
		tableNum = 0;
		formNum = 0;
		tableBusNum = 0;
		selectNum = 0;
		table.removeAll();
		text_op_info_version.setText("");
		label_soft.setText("");
		label_soft.setVisible(false);
		// Replaces whatever the tree stored under the Listener data key with an empty string.
		tree.setData("Listener", "");
		LoadXmlCore.softDataRef = new ArrayList<>();
		LoadXmlCore.softDataDB = new ArrayList<>();
		LoadXmlCore.softModel = false;
	}

	/**
	 * 启动加载过程提示
	 * 
	 * @param text
	 */
	public void set_text_op_info(String text) {
		// Shows the message here and copies it to the label of every other TreeUi whose bean
		// exists and whose label is not disposed; the tree comparison skips the entry that wraps
		// this screen's own tree.
		text_op_info.setText(text);
		for (TreeUi treeUi : FormDataSyn.treeUis) {
			if (treeUi.getTree() != tree && treeUi.treeUiBean != null && !treeUi.treeUiBean.text_op_info.isDisposed()) {
				treeUi.treeUiBean.text_op_info.setText(text);
			}
		}
		// A non-empty message schedules its own clearing: a background thread waits five seconds
		// and then calls this method with an empty string, which clears the labels but starts no
		// new timer, so the cycle ends there.
		if (!text.equals("")) {
			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						Logger.getLogger(this.getClass()).error("", e);
					}
					// Widgets may only be touched on the UI thread, so the clearing is posted with
					// asyncExec instead of being run from the sleeping thread.
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							ConfigComposite.this.set_text_op_info("");
						}
					});
				}
			});
			thread.start();

		}
	}

	private void createTopBar(final Composite parent) {
		topComposite = new Composite(parent, SWT.BORDER);
		FormData fd_topComposite = new FormData();
		// With a zoom of 1.5 the bar is 45px tall; the sash top of 51 * zoom leaves room between
		// them for the title strip.
		int topBarHeight = DPIZOOM.multiply(new BigDecimal(30)).intValue();
		fd_topComposite.bottom = new FormAttachment(0, topBarHeight);
		fd_topComposite.top = new FormAttachment(0, 0);
		fd_topComposite.left = new FormAttachment(0, 5);
		fd_topComposite.right = new FormAttachment(100, -5);
		topComposite.setLayoutData(fd_topComposite);
		// 设置Form表单布局
		FormLayout formLayout_Form = new FormLayout();
		topComposite.setLayout(formLayout_Form);
		
		// initMenu must run before the buttonEnable(false) call below, which disables the items it
		// registers; otherwise the export item, the only one not disabled on creation, would start
		// enabled.
		initMenu(topComposite);

		button_restart = new Button(topComposite, SWT.FLAT);
		button_restart.setText("启动加载");
		FormData fd_restart = new FormData();
		fd_restart.left = new FormAttachment(topComposite, 0, 5);
		fd_restart.top = new FormAttachment(topComposite, 0, SWT.TOP);
		fd_restart.bottom = new FormAttachment(100, 0);
		button_restart.setLayoutData(fd_restart);

		button_restart.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Not started yet, so this is the first load. The dialog opens in a later UI event
				// through asyncExec, so the button is renamed to the reload label before the
				// dialog appears.
				if (DesignerServer.getState() != DesignerServer.State.STARTED) {
					text_Label_title.setText("GOT");
					configComposite.setVisible(false);
					button_restart.setEnabled(false);
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							progressBar = new LoadXMLAndBulidTree(parent.getShell(), SWT.BORDER | SWT.TITLE);
							progressBar.open(tree, table);
						}
					});
					button_restart.setText("重新加载");
				} else {
					MessageBox messagebox = new MessageBox(GOTMessageDialog.shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
					messagebox.setText("重新加载GOT");
					messagebox.setMessage("确定重新加载GOT吗?");
					int answer = messagebox.open();
					if (answer == SWT.YES) {
						// On yes, the merge group is hidden, state is reset and the running GOT
						// stopped before the old tree and table are disposed and rebuilt. The new
						// pair goes to a dialog opened directly in this listener, and the feature
						// buttons come back on once open returns.
						mergeComposite.setVisible(false);
						configComposite.init();
						FormDataSyn.stopGot();
						tree.dispose();
						table.dispose();
						loadTree(mainComposite);
						configComposite.setVisible(false);
						button_restart.setEnabled(false);
						buttonEnable(false);
						progressBar = new LoadXMLAndBulidTree(parent.getShell(), SWT.BORDER | SWT.TITLE);
						progressBar.open(tree, table);
						buttonEnable(true);
						text_op_info_version.setText("版本：" + ProjectConstants.getVersion());
						configComposite.layout();
					}

				}

			}
		});
		

		button_label = new Button(topComposite, SWT.CHECK);
		button_label.setText("显示标签");
		FormData fd_label = new FormData();
		fd_label.left = new FormAttachment(button_restart, 20);
		fd_label.top = new FormAttachment(topComposite, 0, SWT.TOP);
		fd_label.bottom = new FormAttachment(100, 0);
		button_label.setLayoutData(fd_label);
		// Both check boxes start from the static flags kept in GOTUtil.
		button_label.setSelection(GOTUtil.button_label);

		button_label.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// 是否显示节点标签
				GOTUtil.button_label = button_label.getSelection();
				// Every open tree is redrawn so the new flag shows at once.
				for (TreeUi treeUi : FormDataSyn.treeUis) {
					treeUi.redrawTree();
				}
			}
		});

		button_pre = new Button(topComposite, SWT.CHECK);
		button_pre.setText("显示应用前缀");
		FormData fd_pre = new FormData();
		fd_pre.left = new FormAttachment(button_label, 10);
		fd_pre.top = new FormAttachment(topComposite, 0, SWT.TOP);
		fd_pre.bottom = new FormAttachment(100, 0);
		button_pre.setLayoutData(fd_pre);
		button_pre.setSelection(GOTUtil.button_pre);

		button_pre.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The flag is stored even when no tree exists yet; showPrefix is called only once
				// at least one TreeUi is open.
				GOTUtil.button_pre = button_pre.getSelection();
				if (FormDataSyn.treeUis.size() == 0) {
					return;
				}
				FormDataSyn.showPrefix(button_pre.getSelection());
			}
		});
		button_order = new Button(topComposite, SWT.NONE);
		button_order.setText("  功能  ");
		FormData fd_order = new FormData();
		fd_order.left = new FormAttachment(button_pre, 10);
		fd_order.top = new FormAttachment(topComposite, 0, SWT.TOP);
		fd_order.bottom = new FormAttachment(100, 0);
		button_order.setLayoutData(fd_order);
		button_order.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event) {
				// Works as a toggle: a hidden menu is shown at the button's lower-left point,
				// converted to display coordinates through parent, and a visible menu is hidden.
				if (!rootMenu.getVisible()) {
					Rectangle rect = button_order.getBounds();
					Point pt = new Point(rect.x, rect.y + rect.height);
					pt = parent.toDisplay(pt);
					rootMenu.setLocation(pt.x, pt.y);
					rootMenu.setVisible(true);
				} else {
					rootMenu.setVisible(false);
				}
			}
		});
		
		// The check boxes and registered menu items start disabled.
		buttonEnable(false);
		//增加层级信息
		layer_label = new Label(topComposite, SWT.RIGHT);
		FormData formData = new FormData();
		// Spans from 70% of the bar to its right edge; no vertical attachment is set, and its text
		// is written elsewhere.
		formData.left = new FormAttachment(70);
		formData.right = new FormAttachment(100, -5);
		layer_label.setLayoutData(formData);
		layer_label.setForeground(topComposite.getDisplay().getSystemColor(SWT.COLOR_BLUE));
	}
	
	/**
	 * Switches both check boxes and every registered menu item. button_restart, button_order and
	 * the layer-chain item are left alone, and items inside a cascade can only be reached while
	 * that cascade is enabled.
	 */
	public void buttonEnable(boolean enabled) {
		button_label.setEnabled(enabled);
		button_pre.setEnabled(enabled);
		for (MenuItem menuItem : menuItems_afterStart) {
			menuItem.setEnabled(enabled);
		}
	}
	
	private void initMenu(final Composite parent) {
		// The popup belongs to the shell and is opened only through the function button.
		rootMenu = new Menu(parent.getShell(), SWT.POP_UP);
		rootMenu.setVisible(false);
		MenuItem exportDictionaryMenuItem = new MenuItem(rootMenu, SWT.CASCADE);
		exportDictionaryMenuItem.setText("导出数据字典");
		exportDictionaryMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event) {
				ExportDictionary exportDictionary = new ExportDictionary(parent.getShell(),SWT.DIALOG_TRIM | SWT.RESIZE);
				exportDictionary.open();
			}
		});
		// This item is the only one not disabled when it is created; the later buttonEnable(false)
		// turns it off as well.
		menuItems_afterStart.add(exportDictionaryMenuItem);
		MenuItem resolverMergeMenuItem = new MenuItem(rootMenu, SWT.CASCADE);
		resolverMergeMenuItem.setText("范式定义");
		resolverMergeMenuItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			// mergeComposite is built by mergeButton, which runs after initMenu. The item acts
			// only while the group is hidden, and it re-enables save each time it shows the group.
			if (mergeComposite != null && !mergeComposite.getVisible()) {
				mergeComposite.setVisible(true);
				buttonSave.setEnabled(true);
			}
		}));
		resolverMergeMenuItem.setEnabled(false);
		menuItems_afterStart.add(resolverMergeMenuItem);
		MenuItem layerChainUpgrade = new MenuItem(rootMenu, SWT.CASCADE);
		layerChainUpgrade.setText("层链升级");
		layerChainUpgrade.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			// Not registered in menuItems_afterStart, so buttonEnable never disables it and it is
			// usable before any load.
			AnalysisResultPage.getInstance().show();
		}));
		
		MenuItem printLogMenuItem = new MenuItem(rootMenu, SWT.CASCADE);
		printLogMenuItem.setText("日志打印");
		Menu printLogMenu = new Menu(printLogMenuItem);
		printLogMenuItem.setMenu(printLogMenu);
		MenuItem refGOTPrintMenuItem = new MenuItem(printLogMenu, SWT.NONE);
		refGOTPrintMenuItem.setText("RefGOTPrint");
		refGOTPrintMenuItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			DoMerge.refGOTPrint();
		}));
		printLogMenuItem.setEnabled(false);
		menuItems_afterStart.add(printLogMenuItem);
		
		MenuItem menu_back = new MenuItem(rootMenu, SWT.CASCADE);
		menu_back.setText("后台操作");
		Menu menu_back_menu = new Menu(menu_back);
		menu_back.setMenu(menu_back_menu);
		menu_back.setEnabled(false);
		menuItems_afterStart.add(menu_back);
		MenuItem modifyDimMenuItem = new MenuItem(menu_back_menu, SWT.NONE);
		modifyDimMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event) {
				DoMerge.modifyDim();
			}
		});
		modifyDimMenuItem.setEnabled(false);
		modifyDimMenuItem.setText("修改DIM");
		menuItems_afterStart.add(modifyDimMenuItem);
		MenuItem menu_other = new MenuItem(rootMenu, SWT.CASCADE);
		menu_other.setText("其他");
		Menu menu_other_menu = new Menu(menu_other);
		menu_other.setMenu(menu_other_menu);
		menu_other.setEnabled(false);
		menuItems_afterStart.add(menu_other);
		
		MenuItem userEditMenuItem = new MenuItem(menu_other_menu, SWT.CASCADE);
		userEditMenuItem.setText("用户编辑");
		userEditMenuItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			UserEidtForm editForm = new UserEidtForm(parent.getShell(), SWT.DIALOG_TRIM | SWT.RESIZE);
			editForm.open();
		}));
		MenuItem syncColumnOrderMenuItem = new MenuItem(menu_other_menu, SWT.NONE);
		syncColumnOrderMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event) {
				DoMerge.synchronizeColumnOrder();
			}
		});
		syncColumnOrderMenuItem.setText("同步字段顺序");
		MenuItem resolverMenuItem = new MenuItem(menu_other_menu, SWT.NONE);
		resolverMenuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent event) {
				Shell shell = new Shell(GOTMessageDialog.shell, SWT.SHELL_TRIM | SWT.BORDER);
				shell.setSize(1600,900);
				shell.setText("解析器");
				Monitor monitor = shell.getMonitor();
				Rectangle bounds = monitor.getBounds();
				Rectangle rect = shell.getBounds();
				// Centers the 1600x900 window on its monitor; e.g. on a 1920x1080 monitor at the
				// origin, x = (1920 - 1600) / 2 = 160 and y = (1080 - 900) / 2 = 90.
				int x = bounds.x + (bounds.width - rect.width) / 2;
				int y = bounds.y + (bounds.height - rect.height) / 2;
				shell.setLocation(x, y);
				shell.setLayout(new FormLayout());
				StartUpResolver resolver = new StartUpResolver(shell,SWT.BORDER);
				resolver.layout();
				shell.open();
			}
		});
		resolverMenuItem.setText("解析器");
	}

	/**
	 * 重新加载XML
	 */
	public void loadGot() {
		// Asks before reloading. On yes it resets and stops the current GOT, then reloads into the
		// existing tree and table, whereas the restart button rebuilds them. The dialog opens in a
		// later UI event, so buttonEnable(false) runs first and the restart button is re-enabled
		// only after open returns.
		MessageBox messagebox = new MessageBox(GOTMessageDialog.shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
		messagebox.setText("重新加载GOT");
		messagebox.setMessage("确定重新加载GOT吗?");
		int answer = messagebox.open();
		if (answer == SWT.YES) {
			configComposite.init();
			FormDataSyn.stopGot();
			configComposite.setVisible(false);
			button_restart.setEnabled(false);
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					progressBar = new LoadXMLAndBulidTree(GOTMessageDialog.shell, SWT.DIALOG_TRIM);
					progressBar.open(tree, table);
					button_restart.setEnabled(true);
				}
			});
			buttonEnable(false);
		}

	}

	// 显示未保存的根元素信息
	public void setUnsavedText() {
		// Posted with asyncExec so it can be called from any thread; the text is read from
		// GotXmlDto when the runnable runs, not when it is posted.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				String text = GotXmlDto.getInstance().getUnsaveText();
				ConfigComposite.this.text_unsave_info.setText(text);
			}
		});
	}

	/**
	 * Instance field initializers run after super() and before the constructor body, so this
	 * already holds 1920 when the constructor calls setDpi.
	 */
	private int X_1920 = 1920;// 1920*1080

	/**
	 * Multiplies the zoom by the whole number of 1920-pixel widths in the screen width. Integer
	 * division means a width of 2560 gives 1 and leaves the zoom unchanged, while 3840 gives 2 and
	 * turns a zoom of 1.0 into 2.0.
	 */
	private void setDpi() {
		// 分辨率大于1920倍数
		int screenWidth = Toolkit.getDefaultToolkit().getScreenSize().width;
		if (screenWidth > X_1920) {
			this.DPIZOOM = this.DPIZOOM.multiply(new BigDecimal(screenWidth / X_1920));
		}
	}
	
	/**
	 * Builds the hidden merge group 20px to the right of button_order, with the match, adjust and
	 * save buttons in a row; the menu item that shows the group enables save, and saving disables
	 * it again.
	 */
	public void mergeButton() {
		mergeComposite = new Composite(topComposite, SWT.NONE);
		mergeComposite.setLayout(new FormLayout());
		FormData formData = new FormData();
		formData.top = new FormAttachment(0);
		formData.left = new FormAttachment(button_order,20,SWT.RIGHT);
		formData.bottom = new FormAttachment(100);
		mergeComposite.setLayoutData(formData);
		mergeComposite.setVisible(false);
		Button buttonMatcher = new Button(mergeComposite, SWT.NONE);
		buttonMatcher.setText("范式匹配");
		formData = new FormData();
		formData.left = new FormAttachment(0,5);
		formData.bottom = new FormAttachment(100,0);
		buttonMatcher.setLayoutData(formData);
		buttonMatcher.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			DoMerge.doMatchingTips(buttonMatcher);
		}));
		Button buttonAdjust = new Button(mergeComposite, SWT.NONE);
		buttonAdjust.setText("范式调整");
		formData = new FormData();
		formData.left = new FormAttachment(buttonMatcher,10);
		formData.bottom = new FormAttachment(100,0);
		buttonAdjust.setLayoutData(formData);
		buttonAdjust.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			DoMerge.doMatching(buttonAdjust);
		}));
		buttonSave = new Button(mergeComposite, SWT.NONE);
		buttonSave.setText("保存");
		formData = new FormData();
		formData.left = new FormAttachment(buttonAdjust,10);
		formData.bottom = new FormAttachment(100,0);
		buttonSave.setLayoutData(formData);
		buttonSave.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			try {
				// The finally block disables save even if doSaveAll throws; only on success do the
				// match and adjust buttons get the save button's background back.
				DoMerge.doSaveAll();
				Color defaultBackground = this.buttonSave.getBackground();
				buttonMatcher.setBackground(defaultBackground);
				buttonAdjust.setBackground(defaultBackground);
			} finally {
				this.buttonSave.setEnabled(false);
			}
		}));
	}
	
	/**
	 * Pending flag that setLayerChange sets and reloadAfterChange consumes.
	 */
	private boolean layerChange = false;
	
	/**
	 * Records a layer change once and ignores it while the tree has no items, so changes made
	 * before anything is loaded never prompt a reload.
	 */
	public void setLayerChange() {
		if (layerChange) {
			return;
		}
		if (tree.getItems().length == 0) {
			return;
		}
		layerChange = true;
	}

	/**
	 * Prompts only when a change is pending and reloads into the existing tree and table on yes.
	 * The flag is cleared whatever the answer, so declining drops the change until setLayerChange
	 * is called again.
	 */
	public void reloadAfterChange() {
		if (!layerChange) {
			return;
		}
		MessageBox messagebox = new MessageBox(GOTMessageDialog.shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
		messagebox.setText("提示");
		messagebox.setMessage("检测到层结构发生变化, 是否需要重新加载GOT?");
		int answer = messagebox.open();
		if (answer == SWT.YES) {
			ConfigComposite.configComposite.init();
			FormDataSyn.stopGot();
			ConfigComposite.configComposite.setVisible(false);
			this.button_restart.setEnabled(false);
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					progressBar = new LoadXMLAndBulidTree(GOTMessageDialog.shell, SWT.DIALOG_TRIM);
					progressBar.open(tree, table);
					ConfigComposite.this.button_restart.setEnabled(true);
				}
			});
			this.buttonEnable(false);
		}
		layerChange = false;
	}
}
