/*
 * Starts the designer server once and caches its GOT and database services in static fields. It
 * then runs the rest of start-up on the SWT UI thread. If the user confirms in the dialog, load()
 * rebuilds the model caches and menu data, a TreeUi is created and registered in
 * FormDataSyn.treeUis, and softModel() runs. softModel() relies on the lists that load() creates
 * and on that first registered TreeUi, so load() must run first. In safe mode, the reference,
 * database and duplicate-id errors are collected into static collections and shown in a view, and
 * an extra right-click menu item is added. Failures put the config composite back into its
 * restartable state and show an alert.
 */
package info.dravedor.got.ui;

import dravedor.designer.core.DesignerServer;
import dravedor.designer.got.RefErrorItemVO;
import dravedor.designer.services.DatabaseService;
import dravedor.designer.services.GOTService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.designer.ProjectConstants;
import dravedor.gdt.designer.core.got.node.NodeGOT;
import dravedor.gdt.designer.core.resolvergot.ResolverUi;
import dravedor.gdt.designer.core.toolsgot.GOTXMLHelper;

import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.tool.FormDataSyn;
import info.dravedor.got.util.GOTMessageDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;

public class LoadXmlCore {
	private static Logger log = Logger.getLogger(LoadXmlCore.class);
	public static GOTService gotServices;
	public static DatabaseService databaseServices;
	
	
	public static List<Map<String, Object>> softDataRef;
	public static List<Map<String, Object>> softDataDB;
	public static Map<String, Object> softDataDuplicate;
	public static boolean softModel=false;
	
	

	public static void init(final Tree tree,final Table table) {
		// Once the server reports STARTED, repeat calls return immediately and build no second
		// tree.
		if(DesignerServer.getState()==DesignerServer.State.STARTED){
			return;
		}
		try {
			
			// 启动设计器
		
			DesignerServer.start(ProjectConstants.getBasePath());
			gotServices = ObjectContainer.getInstance(GOTService.class);
			databaseServices =ObjectContainer.getInstance(DatabaseService.class);
			
			ConfigComposite.progressBar.setProgressBar(20);
			
			// syncExec blocks the calling thread until the UI thread has run the whole load. SWT
			// rethrows a failure inside the runnable as an SWTException, which the catch below
			// handles.
			Display.getDefault().syncExec(new Runnable() {
					
					@Override
					public void run() {
						boolean result =GOTMessageDialog.ChoseUser();
						
						if(result )
						{
							LoadXmlCore.load();
							
							 tree.setBackgroundImage(null);
							 Element root=null;
							 TreeUi treeUi= new TreeUi(tree,table,root); // 创建树
							 // softModel later calls afterInit on treeUis.get(0), so this first
							 // registered tree is the one it initialises.
							 FormDataSyn.treeUis.add(treeUi);
							 
							 //安全模式
							 softModel();
							 
							//刷新text
							 ConfigComposite.text_static_info();

						}else{  
							// This is already on the UI thread, so SWT runs this nested runnable
							// right away.
							Display.getDefault().syncExec(new Runnable() {
							
								@Override
								public void run() {
									ConfigComposite.progressBar.setShellText("加载配置错误");
									
							        ConfigComposite.progressBar.setProgressBar(100);
									
									
									ConfigComposite.configComposite.init(); 
									ConfigComposite.configComposite.button_restart.setEnabled(true);
								}
							});
							
						}
					}
				});
			
			

		} catch (final Throwable e) {
			// Two separate UI runs follow: the first restores the progress bar and re-enables
			// restart, the second shows the error message.
			log.error("Designer初始化错误", e);
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					ConfigComposite.progressBar.setShellText("加载配置错误");
					ConfigComposite.progressBar.setProgressBar(100);
					
					ConfigComposite.configComposite.init(); 
					ConfigComposite.configComposite.button_restart.setEnabled(true);
				}
			});
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {

					GOTMessageDialog.alert("Designer初始化错误" + e.getMessage());
				}
			});
		}
	
	}
	
	public static void load(){
		
		Display.getDefault().syncExec(new Runnable() {
			
			@Override
			public void run() {
				ConfigComposite.progressBar.setShellText("正在加载GOT");
		
			
				ConfigComposite.progressBar.setProgressBar(30);
				
			}
		});
		GotXmlDto.getInstance().init();
		
		ResolverUi.init();
		GOTXMLHelper.init();
		
		
		//初始化右键菜单
		softDataRef =new ArrayList<Map<String, Object>>();
		softDataDB =new ArrayList<Map<String, Object>>();
		softDataDuplicate =new HashMap<String, Object>();
		NodeGOT.gridRightMenuData = GOTXMLHelper.createElementByXMLString(NodeGOT.gridRightMenuDataString);
	}
	
	public static void softModel(){
		try {
			// 安全模式 
		
			if(gotServices.isSafeMode())
			{
				log.info("进入安全模式");
				// The "ref", "db" and "duplicateId" entries must all be present, since each is
				// used without a null check.
				Map<String, Object> map=gotServices.getErrors();
				List<RefErrorItemVO> ref =(List<RefErrorItemVO>) map.get("ref");
				if(!ref.isEmpty()){
					for (RefErrorItemVO refError : ref) {
						softDataRef.add(javaBeanMap(refError));
					}
				}
				List<Map<String, Object>> db =(List<Map<String, Object>>)map.get("db");
				if(!db.isEmpty()){
					softDataDB.addAll( db);
				}
				
				
				
				
				Map<String, Object> duplicateId =(Map<String, Object>) map.get("duplicateId");
				if(!duplicateId.isEmpty()){
					// The duplicate map replaces the current one rather than merging into it.
					softDataDuplicate= duplicateId;
				}
				Display.getDefault().syncExec(new Runnable() {
					
					@Override
					public void run() {
						// The count adds ref entries, db entries and duplicate keys. For example,
						// 2 + 1 + 3 gives 6.
						int softDataSize=softDataRef.size()+softDataDB.size()+softDataDuplicate.size();
						ConfigComposite.label_soft.setText("异常数量:"+softDataSize);
						ConfigComposite.label_soft.setVisible(true);
					}
				});
				
				String xml="<menuitem label='修改继承关系' func='modifyExtends'/>";
				Element modifyExtendsItem = GOTXMLHelper.createElementByXMLString(xml);
				
				// The parsed element sits inside its own document. dom4j refuses to add a node
				// that already has a parent, so it is detached first.
				NodeGOT.gridRightMenuData.add(modifyExtendsItem.detach());
				 
				softModel =true;
				
			}
		
			
			// afterInit runs whether or not safe mode is on. The error view opens only if at least
			// one collection is non-empty.
			Display.getDefault().syncExec(new Runnable() {
				
				@Override
				public void run() {
					FormDataSyn.treeUis.get(0).afterInit();
					if((softDataRef!=null&&!softDataRef.isEmpty())||(softDataDB!=null&&!softDataDB.isEmpty())||(softDataDuplicate!=null&&!softDataDuplicate.isEmpty()))
					{
						GOTMessageDialog.showsoftView(softDataRef, softDataDB, softDataDuplicate);
					}
				}
			});
		} catch (Exception e) {
			Logger.getLogger(LoadXmlCore.class).error("", e);
			GOTMessageDialog.alert(e);
		}
	}
	
	
	public static Map<String, Map<String, String>> gotMap = new HashMap<String, Map<String, String>>();
	
	/**
	 * Only non-null getters are copied, so a missing value means an absent key, not a null entry.
	 * The first five keys start lowercase and the last three start uppercase, and readers must use
	 * the exact spelling.
	 */
	public static Map<String, Object> javaBeanMap(RefErrorItemVO javaBean){
		
		
		Map<String, Object> map = new HashMap<String, Object>();
		
		 // 结点的ID，具体到属性元素层级
		if(javaBean.getEntityId()!=null)
		{
			map.put("entityId", javaBean.getEntityId());
		}
		 // 错误信息
		if(javaBean.getErrorInfo()!=null)
		{
			map.put("errorInfo", javaBean.getErrorInfo());
		}
		 // 引用的元素ID，如果没有就是null
		if(javaBean.getInnerId()!=null)
		{
			map.put("innerId", javaBean.getInnerId());
		}
		 // 结点类型
		if(javaBean.getNodeType()!=null)
		{
			map.put("nodeType", javaBean.getNodeType());
		}
		 // 属性类型
		if(javaBean.getPropertyName()!=null)
		{
			map.put("propertyName", javaBean.getPropertyName());
		}
		 // 结点的名称
		if( javaBean.getEntityName()!=null)
		{
			map.put("EntityName", javaBean.getEntityName());
		}
		 // 引用的元素的名称
		if(javaBean.getInnerName()!=null)
		{
			map.put("InnerName", javaBean.getInnerName());
		}
		 // 引用的内容是表、枚举还是扩展数据类型名称
		if(javaBean.getEntityType()!=null)
		{
			map.put("EntityType", javaBean.getEntityType());
		}
		
		return map;
	
	}
}
