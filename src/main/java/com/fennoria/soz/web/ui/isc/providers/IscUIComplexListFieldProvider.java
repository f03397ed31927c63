/*
 * Builds the client widget tree for an editable list of items, each with a name, an optional note
 * and an optional attached file, and applies client actions back to the wrapper's list. display
 * lays out an optional toolbar, a reorderable ListGrid filled from the list items and two hidden
 * panes for the selected item's note and file. It also wires client handlers that report events
 * through IscHelper.complexListField_EventManager. performAction receives those events by action
 * name and mutates the Set of UcListItem held by the wrapper's value type list, queueing removed
 * file ids on the wrapper data. Component ids built from the wrapper name tie the generated
 * widgets and client handlers together.
 */
package com.fennoria.soz.web.ui.isc.providers;

import com.fennoria.lib.ucatalog.server.persistence.value.UcValueFile;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.server.controller.data.datamart.typedef.TypedefValueTypeList;
import com.fennoria.soz.ui.UIAdditions;
import com.fennoria.soz.ui.wrappers.UIComplexListFieldWrapper;
import com.fennoria.soz.ui.wrappers.UIWrapper;
import com.fennoria.soz.web.ui.isc.IscUIObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class IscUIComplexListFieldProvider extends IscUIProvider {

    public IscUIComplexListFieldProvider(UIWrapper wrapper) {
        super(wrapper);
    }
    
    /**
     * The first call creates the root VLayout under the provider's object id; later calls clear
     * and refill that same object, so its id stays stable on the client.
     */
    @Override
    protected void display() throws SOZException {
    	UIComplexListFieldWrapper fieldComposerWrapper = (UIComplexListFieldWrapper) wrapper;
    	if (this.guiObject == null) {
    		this.guiObject = new IscUIObject("VLayout", getUIObjectID());
    	}
    	else {
    		getUIObject().clear();
    	}
    	
    	getUIObject().addProperty("height", 240);
    	getUIObject().addProperty("defaultLayoutAlign", "left");    	
    	
    	//toolBar
        if (!fieldComposerWrapper.getProperties().isReadOnly()) {
        	// The toolbar and its add button exist only for editable fields; a read-only field
        	// gets just the grid and the viewer panes.
        	IscUIObject toolBar = new IscUIObject("HLayout", wrapper.getName() + "_ToolBar");
            getUIObject().addObject2Array("members", toolBar);
            // Toolbar height is the configured button height plus 5, e.g. a 22-pixel button gives
            // a 27-pixel bar.
            toolBar.addProperty("height", UIAdditions.getCurrentUIAdditions().getFormSettings().getButtonSettings().getButtonHeight() + 5);
            toolBar.addProperty("width", "100%");
            toolBar.addProperty("membersMargin", 10);
            toolBar.addProperty("align", "left");
            toolBar.addProperty("defaultLayoutAlign", "center");
            
            // Add new item button
            IscUIObject toolBarAddNewItemButton = new IscUIObject("IButton", wrapper.getName() + "_AddNewButton_Button");
            toolBar.addObject2Array("members", toolBarAddNewItemButton);
            toolBarAddNewItemButton.addProperty("title", "Добавить новый пункт");
            toolBarAddNewItemButton.addProperty("autoDraw", false);
            toolBarAddNewItemButton.addProperty("width", 150);
            toolBarAddNewItemButton.addProperty("height", UIAdditions.getCurrentUIAdditions().getFormSettings().getButtonSettings().getButtonHeight());
            toolBarAddNewItemButton.addProperty("showDown", true);
            toolBarAddNewItemButton.addProperty("showRollOver", true);
            toolBarAddNewItemButton.addProperty("showRollOver", true);
            // The button keeps the grid's id as listName so its click handler can eval it to find
            // the grid; the grid below is created with this same id, the wrapper name plus
            // _ListGrid.
            toolBarAddNewItemButton.addProperty("listName", wrapper.getName() + "_ListGrid");
            String buttonStyle = UIAdditions.getCurrentUIAdditions().getFormSettings().getButtonSettings().getButtonStyle();
            // Style properties are set only when a button style is configured; otherwise the
            // widget's defaults apply.
            if (buttonStyle != null) {
            	toolBarAddNewItemButton.addProperty("baseStyle", buttonStyle);
            	toolBarAddNewItemButton.addProperty("itemBaseStyle", buttonStyle);
            	toolBarAddNewItemButton.addProperty("titleStyle", buttonStyle);
            }
            toolBarAddNewItemButton.addMethod("click", "function() {IscHelper.complexListField_EventManager('add_item', eval(this.listName));}");
            // The icon is set only when the wrapper's button icon map has an "add_item" entry.
            if(wrapper.getProperties().getButtonIcons() != null && wrapper.getProperties().getButtonIcons().containsKey("add_item")){
            	toolBarAddNewItemButton.addProperty("icon", wrapper.getProperties().getButtonIcons().get("add_item"));
            }
        }        
    	
    	//main area
        IscUIObject mainArea = new IscUIObject("HLayout", wrapper.getName() + "_MainArea");
        getUIObject().addObject2Array("members", mainArea);
        mainArea.addProperty("height", 200);
        mainArea.addProperty("width", "100%");
        mainArea.addProperty("membersMargin", 10);
        mainArea.addProperty("align", "left");
        mainArea.addProperty("defaultLayoutAlign", "top");
        
        //listGrid
        IscUIObject listGrid = new IscUIObject("ListGrid", wrapper.getName() + "_ListGrid");
        mainArea.addObject2Array("members", listGrid);
        listGrid.addProperty("width", 200);
        listGrid.addProperty("height", 200);
        listGrid.addProperty("alternateRecordStyles", true);
        listGrid.addProperty("showHeader", false);
        listGrid.addProperty("selectionType", "single");
        listGrid.addProperty("canReorderRecords", true);
        listGrid.addProperty("dragDataAction", "none");
        listGrid.addProperty("dragTrackerMode", "record");
        listGrid.addProperty("canAcceptDroppedRecords", true);
        listGrid.addProperty("showEmptyMessage", false);
        // Stores the wrapper's full name on the grid under _ui_wrapper_.
        listGrid.addProperty("_ui_wrapper_", wrapper.getFullName());
        // The right-click menu is attached only for editable fields; the shared menu is looked up
        // by name, given this grid as its list, and returning false keeps the default context menu
        // from showing.
        if (!fieldComposerWrapper.getProperties().isReadOnly()) {
        	listGrid.addProperty("contextMenuName", "complexListField_ContextMenu");
        	listGrid.addMethod("rowContextClick", "function(record, rowNum) {eval(this.contextMenuName).list = this; eval(this.contextMenuName).showGridContextMenu(record, rowNum);return false;}");
        }
        listGrid.addMethod("selectionChanged", "function (record, state) {IscHelper.complexListField_EventManager('select', this, record, state);}");
        // After a drop reorders records, the default recordDrop runs first and only then is a
        // 'sort' event sent, so the event sees the new order.
        listGrid.addMethod("recordDrop", "function() {this.Super('recordDrop', arguments); IscHelper.complexListField_EventManager('sort', this);}");
        // A single text column shows each record's name.
        listGrid.addObject2Array("fields", "{name: \"name\", type: \"text\", width: \"100%\"}");

        // fill in values
        int newRecordId = -1;        
        // newRecordId ends as the smallest numeric id but never above -1; ids that don't parse as
        // integers are skipped by the empty catch. For ids "4", "-3" and "a" it becomes -3; with
        // only positive ids it stays -1.
        Set<UcListItem> listItems = fieldComposerWrapper.getData().getValueTypeList().getListItems();
        if (listItems != null && !listItems.isEmpty()) {
        	for (UcListItem listItem : listItems) {
            	try {
					if (Integer.parseInt(listItem.getId()) < newRecordId) {
						newRecordId = Integer.parseInt(listItem.getId());
					}
				}
				catch (Exception e) {
				}
            	// Each item becomes a plain record with id and name, plus description and file
            	// only when present.
            	IscUIObject listItemUIObject = new IscUIObject();
            	listItemUIObject.addProperty("id", listItem.getId());
            	listItemUIObject.addProperty("name", listItem.getName());
            	if (listItem.getNote() != null) {
            		// Quotes and newlines are escaped so the note can sit inside a quoted string
            		// in generated script; a note say "hi" followed by a line break becomes say
            		// \"hi\"\n.
            		listItemUIObject.addProperty("description", listItem.getNote().replaceAll("\"", "\\\\\"").replaceAll("\n", "\\\\n"));
            	}
            	if (listItem.getValueFile() != null) {
            		IscUIObject fileUIObject = new IscUIObject();
            		fileUIObject.addProperty("fileName", listItem.getValueFile().getFileName());
            		fileUIObject.addProperty("fileExtension", listItem.getValueFile().getFileType().getExtension());
            		fileUIObject.addProperty("fileMimeType", listItem.getValueFile().getFileType().getMimeType());
                    // Stored files are fetched by ucValueId, temporary ones by valueId with
                    // tempFile=true.
                    if (!listItem.getValueFile().isTemp()) {
                    	fileUIObject.addProperty("fileUrl", "file?ucValueId=" + listItem.getValueFile().getId());
                    }
                    else {
                    	fileUIObject.addProperty("fileUrl", "file?valueId=" + listItem.getValueFile().getId() + "&tempFile=true");
                    }
                    listItemUIObject.addObject("file", fileUIObject);
            	}
            	listGrid.addObject2Array("data", listItemUIObject);
        	}        	
        }
        // The computed value travels to the client as a grid property.
        listGrid.addProperty("newRecordId", newRecordId);
        
        //viewer
        IscUIObject viewer = new IscUIObject("VLayout", wrapper.getName() + "_Viewer");
        mainArea.addObject2Array("members", viewer);
        viewer.addProperty("height", 200);
        viewer.addProperty("defaultLayoutAlign", "left");
        viewer.addProperty("membersMargin", 10);
        
        // Both pane ids are the grid id plus a suffix, so client code can reach them from the
        // grid; they start hidden until something is selected.
        IscUIObject descriptionViewer = new IscUIObject("HTMLPane", listGrid.getID() + "_DescriptionViewer");
        viewer.addObject2Array("members", descriptionViewer);
        descriptionViewer.addProperty("width", 230);
        descriptionViewer.addProperty("height", 120);
        descriptionViewer.addProperty("showEdges", true);
        descriptionViewer.addProperty("edgeSize", 2);
        descriptionViewer.addProperty("padding", 5);
        descriptionViewer.addProperty("visibility", "hidden");
        
        IscUIObject fileViewer = new IscUIObject("HTMLPane", listGrid.getID() + "_FileViewer");
        viewer.addObject2Array("members", fileViewer);
        fileViewer.addProperty("width", 230);
        fileViewer.addProperty("height", 40);
        fileViewer.addProperty("padding", 5);
        fileViewer.addProperty("visibility", "hidden");
        
        // call into init method at Isc side
        getUIObject().addMethod("_initWidget", "IscHelper.complexListField_init");
    }    

	/**
	 * Dispatches on the request's action name and edits the wrapper's list in place; handled
	 * actions return an empty SOZResponse except in the edit cases noted below, and an
	 * unrecognized action returns null.
	 */
	@Override
	public SOZResponse performAction(SOZRequest request) throws SOZException {
        String action = request.getAction();
        SOZResponse response = null;
        
        UIComplexListFieldWrapper fieldComposerWrapper = (UIComplexListFieldWrapper) wrapper;     
        TypedefValueTypeList valueTypeList = fieldComposerWrapper.getData().getValueTypeList();
        Set<UcListItem> listItems = valueTypeList.getListItems();
        
        if ("sort".equals(action)) {
            // Reordering is skipped when there are fewer than two items, but a response is still
            // returned.
            if (listItems != null && listItems.size() > 1) {
            	String indexes = request.get("indexes");
            	List<String> listItemsOrder = new ArrayList<String>();
            	// indexes is a comma-separated list whose tokens carry the item id after the first
            	// colon; "0:7,1:-2" gives the order 7, -2, and a token with no colon is taken
            	// whole.
            	StringTokenizer indexesTokenizer = new StringTokenizer(indexes, ",");
            	while (indexesTokenizer.hasMoreTokens()) {
            		String index = indexesTokenizer.nextToken();
            		listItemsOrder.add(index.substring(index.indexOf(':') + 1));
            	}
                Map<String, UcListItem> listItemsById = new HashMap<String, UcListItem>();
                if (listItems != null && !listItems.isEmpty()) {
                	for (UcListItem listItem : listItems) {
                		listItemsById.put(listItem.getId(), listItem);
                	}
                }
                
                // Items are numbered 0, 1, ... in the client's order, and the LinkedHashSet keeps
                // that order when it replaces the list.
                Set<UcListItem> newSortedListItems = new LinkedHashSet<UcListItem>();
                int listItemIndex = 0;
                for (String listItemId : listItemsOrder) {
                	UcListItem listItem = listItemsById.get(listItemId);
                	listItem.setIndex(listItemIndex++);
                	newSortedListItems.add(listItem);
                }
                valueTypeList.setListItems(newSortedListItems);
            }
            response = new SOZResponse();
        }
        else if ("add".equals(action)) {
        	String id = request.get("id");
        	String name = request.get("name");
        	UcListItem listItem = new UcListItem();
        	listItem.setId(id);
        	listItem.setName(name);
        	if (listItems != null) {
        		if (!listItems.isEmpty()) {
        			// The new index is the last item's index in iteration order plus one, e.g. a
        			// last index of 4 gives 5; an item added to an empty set keeps whatever index
        			// UcListItem starts with.
        			listItem.setIndex(((UcListItem)listItems.toArray()[listItems.size() - 1]).getIndex() + 1);
        		}
        		listItems.add(listItem);
        	}
        	else {
        		// With no set yet, a new LinkedHashSet is created and installed on the value type
        		// list so the item is kept.
        		listItems = new LinkedHashSet<UcListItem>();
        		listItems.add(listItem);
        		valueTypeList.setListItems(listItems);
        	}
            response = new SOZResponse();
        }
        else if ("edit".equals(action)) {
            String id = request.get("id");
            String name = request.get("name");
            String description = request.get("description");
            String valueFileId = request.get("valueFileId");
            // Only one change is applied per call, checked in the order name, description, file;
            // if the list is null or empty the response stays null.
            if (listItems != null && !listItems.isEmpty()) {
            	response = new SOZResponse();
	            for (UcListItem listItem : listItems) {
	                if (listItem.getId().equals(id)) {
	                    if (name != null) {
	                        listItem.setName(name);
	                        break;
	                    }
	                    if (description != null) {
	                        listItem.setNote(description);
	                        break;
	                    }
	                    if (valueFileId != null) {
	                        // When neither name nor description is given but valueFileId is, the
	                        // matched item is put on the request as attribute "listItem" and null
	                        // is returned.
	                        request.setAttribute("listItem", listItem);
	                        response = null;
	                    }
	                    break;
	                }
	            }
            }
        }
        else if ("delete".equals(action)) {
            String id = request.get("id");
            if (listItems != null && !listItems.isEmpty()) {
                Iterator<UcListItem> listItemsIterator = listItems.iterator();
                while (listItemsIterator.hasNext()) {
                    UcListItem listItem = listItemsIterator.next();
                    if (listItem.getId().equals(id)) {
                        // Before removal, the item's file id goes to the temporary or the stored
                        // file deletion list on the wrapper data, chosen by isTemp.
                        if (listItem.getValueFile() != null) {
                            if (listItem.getValueFile().isTemp()) {
                                fieldComposerWrapper.getData().getDeletedTempFileIds().add(listItem.getValueFileId());
                            } else {
                            	fieldComposerWrapper.getData().getDeletedUcValueFileIds().add(listItem.getValueFileId());
                            }
                        }
                        // Removing through the iterator keeps the loop valid; only the first item
                        // with a matching id is removed.
                        listItemsIterator.remove();
                        break;
                    }
                }                
            }
            response = new SOZResponse();
        }
        else if ("deletechild1".equals(action)) {
            String id = request.get("id");
            if (listItems != null && !listItems.isEmpty()) {
                for (UcListItem listItem : listItems) {
                    if (listItem.getId().equals(id)) {
                        // deletechild1 clears only the note and leaves the name and file
                        // untouched.
                        listItem.setNote(null);
                        break;
                    }
                }  
            }
            response = new SOZResponse();
        }
        else if ("deletechild2".equals(action)) {
            String id = request.get("id");
            if (listItems != null && !listItems.isEmpty()) {
                for (UcListItem listItem : listItems) {
                    // deletechild2 acts only on a matching item that has a file; it queues the
                    // file id the same way delete does, then clears both the file and its id.
                    if (listItem.getId().equals(id) && listItem.getValueFile() != null) {
                    	UcValueFile valueFile = listItem.getValueFile();
                        if (valueFile.isTemp()) {
                        	fieldComposerWrapper.getData().getDeletedTempFileIds().add(listItem.getValueFileId());
                        }
                        else {
                        	fieldComposerWrapper.getData().getDeletedUcValueFileIds().add(listItem.getValueFileId());
                        }
                        listItem.setValueFile(null);
                        listItem.setValueFileId(null);
                        break;
                    }
                }  
            }
            response = new SOZResponse();
        }
        return response;
	}

}
