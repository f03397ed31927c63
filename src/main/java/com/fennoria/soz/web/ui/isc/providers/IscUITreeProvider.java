/*
 * Builds the client-side description of a tree grid for a UITreeWrapper, reusing the list
 * provider's machinery. createDataUIObject assembles a TreeGrid object whose client handlers are
 * picked from the reorder, selection, edit and open/close settings. getObjectMarshaller and
 * getObjectMarshallerMeta prepare marshallers for node data and field metadata. performAction
 * records open and close events in the wrapper's closed-node set, which getObjectMarshaller then
 * passes to the data marshaller. The wrapper properties' disabled filter is shared state:
 * disableChildNodes and allowOnlyLeavesSelection append id entries to it before
 * getObjectMarshaller copies it into the marshaller.
 */
package com.fennoria.soz.web.ui.isc.providers;

import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.data.TreeNode;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.Constants;
import com.fennoria.soz.ui.managers.UIController;
import com.fennoria.soz.ui.wrappers.UIDialogWrapper;
import com.fennoria.soz.ui.wrappers.UIListWrapper;
import com.fennoria.soz.ui.wrappers.UIMenuWrapper;
import com.fennoria.soz.ui.wrappers.UITreeWrapper;
import com.fennoria.soz.ui.wrappers.UIWrapper;
import com.fennoria.soz.ui.wrappers.data.UITreeWrapperData;
import com.fennoria.soz.ui.wrappers.properties.UIListWrapperProperties;
import com.fennoria.soz.ui.wrappers.properties.UITreeWrapperProperties;
import com.fennoria.soz.web.ui.isc.IscUIObject;

import java.util.Collection;
import java.util.List;

/**
 * UI provider that provides data-bound tree component and user interactions with it
 *
 */
public class IscUITreeProvider extends IscUIListProvider{

    @SuppressWarnings("deprecation")
    public IscUITreeProvider(UIWrapper wrapper) {
        super(wrapper);
    }


    /**
     * Creates Isc TreeGrid, adds it to the members of the UI object and returns it
     */
    @Override
    protected IscUIObject createDataUIObject() throws SOZException{
        // The wrapper name serves both as the TreeGrid's variable name and as the container's
        // "tree" property, which ties the container to this grid.
        String treeVar = wrapper.getName();
        UITreeWrapper treeWrapper = (UITreeWrapper) wrapper;

        IscUIObject treeUIObject = new IscUIObject("TreeGrid", treeVar);
        // The grid is appended to the container's members array, so the container object returned
        // by getUIObject hosts it.
        getUIObject().addObject2Array("members", treeUIObject);
        getUIObject().addProperty("tree", treeVar);
        treeUIObject.addObject("dataProperties", "{openProperty: 'isOpen'}");
        treeUIObject.addProperty("alternateRecordStyles", true);
        treeUIObject.addProperty("animateFolders", false);
        treeUIObject.addProperty("showDropIcons", false);
        treeUIObject.addProperty("showConnectors", true);
        treeUIObject.addProperty("nodeIcon", null);
        treeUIObject.addProperty("folderIcon", null);

        // Shared list settings are applied between the fixed tree defaults above and the
        // mode-dependent handlers below.
        addCommonProperties(treeUIObject, treeWrapper.getProperties());

        treeUIObject.addMethod("dataArrived", "IscHelper.treeDataArrived");
        // When reordering is enabled, saveState is always the sort handler, whatever the selection
        // or edit settings, and a configured drop method replaces the default folderDrop.
        // Otherwise the first match among selection, editability and a custom pre-submit method
        // supplies saveState. If none matches, no saveState handler is attached.
        if (treeWrapper.getProperties().getRecordsReorderMode() != Constants.LIST_RECORDS_REORDER_MODE_NO) {
            if (treeWrapper.getProperties().getOnRecordDropJSMethod() != null) {
                treeUIObject.addMethod("folderDrop", treeWrapper.getProperties().getOnRecordDropJSMethod());
            }
            else {
                treeUIObject.addMethod("folderDrop", "IscHelper.sortTreeFolderDrop");
            }
            treeUIObject.addMethod("saveState", "IscHelper.sortTreeSaveState");
        }
        else {
            if (treeWrapper.getProperties().getSelectionMode() != Constants.LIST_SELECTION_MODE_NO) {
                treeUIObject.addMethod("saveState", "IscHelper.selectionTreeSaveState");
            }
            else if (treeWrapper.getProperties().isEditable()) {
                treeUIObject.addMethod("saveState", "IscHelper.editableListSaveState");
                treeUIObject.addMethod("cellClick", "IscHelper.editableListTreeCellClick");
            }
            else if (treeWrapper.getProperties().getCustomPreSumbitJSMethod() != null) {
                treeUIObject.addMethod("saveState", treeWrapper.getProperties().getCustomPreSumbitJSMethod());
            }
        }

        // Reordering without reparenting embeds a warning dialog, named from the wrapper name plus
        // "treeGridReparentWarning". It is set not to show automatically and to be one-time. It
        // tells the user that items may only be reordered within their current parent.
        if (treeWrapper.getProperties().getRecordsReorderMode() == Constants.LIST_RECORDS_REORDER_MODE_WITHOUT_REPARENT) {
            UIDialogWrapper dialogWrapper = UIController.createInfoMessageDialog(wrapper.getName() + "treeGridReparentWarning",
                    "Предупреждение",
                    "ВНИМАНИЕ: Допускается упорядочивать элементы только в пределах текущего родительского элемента",
                    new String[]{"cancel"});
            dialogWrapper.getProperties().setAutoShow(false);
            dialogWrapper.getProperties().setOneTime(true); 
            // The provider must be obtained from the Isc factory before getUIProvider is cast to
            // IscUIProvider and its serializable component is embedded.
            dialogWrapper.obtainUIProvider(IscUIProviderFactory.getProviderFactory());
            treeUIObject.addObject("treeGridReparentWarning",((IscUIProvider) dialogWrapper.getUIProvider()).getSerializableUIComponent());
        }
        else if (treeWrapper.getProperties().getRecordsReorderMode() == Constants.LIST_RECORDS_REORDER_MODE_WITH_REPARENT) {
            treeUIObject.addProperty("canReparentNodes", true);
        }

        // Selection handlers are attached only when selection is enabled. The open and close
        // events share one handler, and so do recordMouseDown and rowClick.
        if (treeWrapper.getProperties().getSelectionMode() != Constants.LIST_SELECTION_MODE_NO) {
            treeUIObject.addProperty("synchronizeSelection", treeWrapper.getProperties().isSynchronizeSelection());
            treeUIObject.addMethod("folderOpened", "IscHelper.selectTreeHelperFolderOpenedClosed");
            treeUIObject.addMethod("folderClosed", "IscHelper.selectTreeHelperFolderOpenedClosed");
            treeUIObject.addMethod("recordMouseDown", "IscHelper.selectTreeHelperRecordMouseDown");
            treeUIObject.addMethod("rowClick", "IscHelper.selectTreeHelperRecordMouseDown");
            treeUIObject.addMethod("selectionChanged", "IscHelper.selectTreeHelperSelectionChanged");
            treeUIObject.addMethod("checkSelectionStates", "IscHelper.selectTreeHelperCheckSelectionStates");
            treeUIObject.addMethod("updateDependentRowsSelection", "IscHelper.selectTreeHelperUpdateDependentRowsSelection");
            treeUIObject.addMethod("getCellCSSText", "IscHelper.selectTreeHelperGetCellCSSText");
            treeUIObject.addMethod("getFullSelection", "IscHelper.selectTreeGetFullSelection");
            if (treeWrapper.getProperties().getSelectionMode() == Constants.LIST_SELECTION_MODE_MULTIPLE) {
                treeUIObject.addMethod("headerClick", "IscHelper.multipleSelectionTreeHeaderClick");
            }
            // Only a selection strategy value of exactly 20 emits the "dependant"
            // selectionStrategy property; any other value leaves it unset.
            if (treeWrapper.getProperties().getSelectionStrategy() == 20) {
                treeUIObject.addProperty("selectionStrategy", "dependant");
            }
        }

        if (treeWrapper.getProperties().isSynchronizeOpenCloseNodes()) {
            treeUIObject.addMethod("closeFolder", "IscHelper.selectTreeCloseFolder");
            treeUIObject.addMethod("openFolder", "IscHelper.selectTreeOpenFolder");
        }

        // These two recursive helpers are attached in every configuration, unlike the handlers
        // above.
        treeUIObject.addMethod("recursiveChildProcessing", "IscHelper.selectTreeHelperRecursiveChildProcessing");
        treeUIObject.addMethod("recursiveParentProcessing", "IscHelper.selectTreeHelperRecursiveParentProcessing");

        return treeUIObject;
    }

	@Override
	protected String getDataContainerType() {
		return "tree";
	}


	@Override
	protected int getRecordsAmount() {
	    return ((UITreeWrapper) wrapper).getData().getRecordsAmount();
	}


	@Override
	protected int getShownRecordsAmount() {
		// A tree shows every record, so the shown count equals the total count.
		return getRecordsAmount();
	}


	@Override
	protected void marshallFieldsMeta(Collection<String> fieldNames,
			IscUcObjectMarshaller metaObjectMarshaller,
			IscUIObject listUIObject) throws SOZException {
			metaObjectMarshaller.marshallFieldsMeta(fieldNames, getDataContainerType(), "fields", listUIObject, wrapper.getFullName(),
											   wrapper.getName(), ((UITreeWrapper) wrapper).getProperties().isRowActions(), ((UITreeWrapper) wrapper).getProperties().getRowActionsColWidth());
			// With expandable records, the first marshalled field is taken to be the expansion
			// field. Its text is inlined into a getExpansionField function and it is removed from
			// the array. For example, fields [X, a, b] give a function returning X, and the fields
			// become [a, b]. The array must therefore be non-empty.
			if (((UIListWrapper)wrapper).getProperties().isCanExpandRecords()) {
				//replace expansion field with special object
				List<Object> fields = listUIObject.getObjectArray("fields");
				listUIObject.addMethod("getExpansionField", "function() {var field = " + fields.get(0) + "; return field;}");
				fields.remove(0);
			}
	}


	@Override
	protected UIMenuWrapper getMenu() {
		return ((UITreeWrapper) wrapper).getMenu();
	}
	
	   @Override
	    public SOZResponse performAction(SOZRequest request) throws SOZException {
	        // "open" and "close" only update server-side state and answer with an empty response.
	        // Every other action goes to the list provider.
	        UITreeWrapperData treeWrapperData = ((UITreeWrapper) wrapper).getData();
	        if (request.getAction().equals("open") ) {
	            // The id is removed only when isClosedNodeIds reports true; otherwise opening does
	            // nothing.
	            if (treeWrapperData.isClosedNodeIds()) {
	                treeWrapperData.getClosedNodeIds().remove(request.get("id"));
	            }
	            return new SOZResponse();
	        }
	        else if (request.getAction().equals("close")) {
	            // Closed ids gathered here are handed to the data marshaller in
	            // getObjectMarshaller.
	            treeWrapperData.addClosedNodeId(request.get("id"));
	            return new SOZResponse();
	        }
	        else {
	            return super.performAction(request);

	        }
	        
	    }
	
	   @Override
	   protected IscUcObjectMarshaller getObjectMarshallerMeta() {
	        UITreeWrapper treeWrapper = (UITreeWrapper) wrapper;
	        IscUcObjectMarshaller objectMarshaller = null;
            // The metadata source is chosen in order: an explicit meta object, then the first
            // node's attachment cast to UcObject, then an empty object of the configured class. If
            // creating that empty object fails, the method returns null, so callers must allow for
            // a null marshaller.
            if (treeWrapper.getData().getMetaObject() != null) {
                 objectMarshaller = new IscUcObjectMarshaller(treeWrapper.getData().getMetaObject());
            } else if (treeWrapper.getData().getNodes() != null && !treeWrapper.getData().getNodes().isEmpty()) { 
                  objectMarshaller = new IscUcObjectMarshaller(
                                ((UcObject) treeWrapper.getData().getNodes().get(0).getAttachment()));
            } else {
                try {
                    objectMarshaller = new IscUcObjectMarshaller(BusinessDataHandler.createEmptyObject(treeWrapper.getData().getObjectClass()));
                } catch (UCatalogException ucexc) {
                    return null;
                } 
            }
            objectMarshaller.getProperties().setTreeGrid(true);
	        objectMarshaller.getProperties().setMetaObject(getMetaObject());
            return objectMarshaller;
	       
	   }
	   
    @SuppressWarnings("deprecation")
	@Override
	protected IscUcObjectMarshaller getObjectMarshaller() {
	    UITreeWrapper treeWrapper = (UITreeWrapper) wrapper;
        IscUcObjectMarshaller objectMarshaller = new IscUcObjectMarshaller(treeWrapper.getData().getNodes());
        // Read-only is the inverse of the list's editable flag.
        objectMarshaller.getProperties().setReadOnly(!((UIListWrapperProperties)wrapper.getProperties()).isEditable());
        objectMarshaller.getProperties().setOpenNodes(treeWrapper.getProperties().isOpenNodes());
        objectMarshaller.getProperties().setClosedNodeIds(treeWrapper.getData().getClosedNodeIds());
        objectMarshaller.getProperties().setShowFalseBoolean(true);
        objectMarshaller.getProperties().setHandleReadonlyBoolean(true);
        // Child disabling needs both a disabled filter and the flag. It starts at the roots with
        // no disabled parent.
        if (treeWrapper.getProperties().getDisabledFilter() != null && treeWrapper.getProperties().isDisableChildNodes()) {
        	disableChildNodes(treeWrapper.getProperties(), treeWrapper.getData().getNodes(), false);
        }
        if (treeWrapper.getProperties().isAllowOnlyLeavesSelection()) {
            allowOnlyLeavesSelection(treeWrapper.getProperties(), treeWrapper.getData().getNodes());
        }
        // The filter is copied only after both passes above, so it includes every id they added.
        objectMarshaller.getProperties().setDisabledFilter(treeWrapper.getProperties().getDisabledFilter());
        objectMarshaller.getProperties().setEnabledFilter(treeWrapper.getProperties().getEnabledFilter());
        objectMarshaller.getProperties().setSkipMissingFieldNames(treeWrapper.getProperties().isSkipMissingFieldNames());
        objectMarshaller.getProperties().setTreeGrid(true);
        objectMarshaller.getProperties().setCanSort(false);
        objectMarshaller.getProperties().setMetaObject(getMetaObject());
        return objectMarshaller;
	}
	
	
	
	/**
	 * The traversal is depth-first. A node is disabled if it matches the filter or has a disabled
	 * ancestor, and it passes that state to its children. A node disabled only through its
	 * ancestor gets its id added to the filter. For example, if root A matches and child B does
	 * not, B's id is added and B's children are then treated the same way. Because the filter
	 * grows during the walk, later checks see the added ids.
	 */
	private void disableChildNodes(UITreeWrapperProperties treeWrapperProperties, List<TreeNode> nodes, boolean parentNodeDisabled) {
		if (nodes == null) {
			return;
		}
		for (TreeNode node : nodes) {
			UcObject object = (UcObject) node.getAttachment();
			boolean objectDisabled = BusinessDataHandler.checkUcObjectInFilter(object, treeWrapperProperties.getDisabledFilter());
			if (parentNodeDisabled && !objectDisabled) {
				treeWrapperProperties.addDisabledFilter("id", object.getId());
				objectDisabled = true;
			}
			disableChildNodes(treeWrapperProperties, node.getChildNodes(), objectDisabled);
		}
	}
	
    /**
     * Every node with children has its id added to the disabled filter, and recursion descends
     * only into such nodes. In a tree A{B{C}, D}, A and B are added, while the leaves C and D stay
     * selectable.
     */
    private void allowOnlyLeavesSelection(UITreeWrapperProperties treeWrapperProperties, List<TreeNode> nodes) {
        if (nodes == null) {
            return;
        }
        for (TreeNode node : nodes) {
            // A node whose children are null or empty counts as a leaf and is left untouched.
            if (node.getChildNodes() != null && !node.getChildNodes().isEmpty()) {
                UcObject object = (UcObject) node.getAttachment();
                treeWrapperProperties.addDisabledFilter("id", object.getId());
                allowOnlyLeavesSelection(treeWrapperProperties, node.getChildNodes());
            }
        }
    }

}
