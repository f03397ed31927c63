/*
 * Base for event managers of a sopka object widget. It lazily obtains the "sopkaGeneral"
 * controller. It also builds a yes/no dialog whose checkbox, closeRequestVt, asks whether to
 * finish the incident request. After an export, requestProcessingPostAction records a user action
 * and appends the object's designation to the request's report. If the checkbox came back true, it
 * also sets the request's status to finished. It then saves the request and refreshes the parent
 * tab. The dialog field name and the request parameter read afterwards are the same, which ties
 * the two methods together.
 */
package com.fennoria.uib.ui.managers.sopka;

import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.UcValueTypeContainer;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ControllerFactory;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.server.controller.upperlevel.UserActionController;
import com.fennoria.soz.ui.helpers.IscUIHelper;
import com.fennoria.soz.ui.managers.menu.AnyWrapperCommonEventManager;
import com.fennoria.soz.ui.wrappers.UIAnyWrapper;
import com.fennoria.soz.ui.wrappers.UIWrapper;
import com.fennoria.uib.server.controller.sopka.SopkaController;
import com.ui.proxy.smartclient.widget.IscUIObjectFactory;
import com.ui.proxy.smartclient.widget.field.IscUIFieldMeta;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * uib : Родительский класс событийных менеджеров сопки (работающих с враппером-объектом) 
 */
abstract class ASopkaAnyWrapperEventManager extends
		AnyWrapperCommonEventManager {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(SopkaGeneralUIEventManagerBuilder.class);
	/**
	 * Transient, so it is not serialized; after deserialization it is null and the getter fetches
	 * it again.
	 */
	private transient SopkaController dataController;

	/**
	 * Fetches the controller on the first call and reuses it afterwards. If the factory throws,
	 * the field stays null and the next call tries again.
	 */
	protected SopkaController getDataController() throws SOZException {
		if (dataController == null){
			dataController = ControllerFactory.getController("sopkaGeneral", SopkaController.class);
		}
		return dataController;
	}

	/**
	 * The action selects the wording: "loadJson" gets the download phrasing, and any other action
	 * gets the sending phrasing. The incident request number is appended to the message text, and
	 * the widget is named action + "InfoDialog".
	 */
	protected UIAnyWrapper prepareRequestProcessingInfoDialog(SOZRequest request, String action, String incidentRequestNumber) {
		UIAnyWrapper requestProcessingInfoDialog = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("YesNoDialogWithForm.template", action+"InfoDialog"));
		requestProcessingInfoDialog.getData().getAnyUIObject().setProperty("contents", "<i>"+("loadJson".equals(action) ? "Выгрузка" : "Отправка")+" данных выполняется в рамках запроса от НКЦ КИ "+incidentRequestNumber);
		requestProcessingInfoDialog.getData().getAnyUIObject().setProperty("width", 420);
		requestProcessingInfoDialog.getData().getAnyUIObject().setProperty("height", 250);
		// A boolean field defaulting to false. Its name is the request parameter that
		// requestProcessingPostAction reads to decide whether to close the request.
		UcValueType closeRequestVt = BusinessDataHandler.createBooleanValueType("closeRequestVt", "Завершить запрос после "+("loadJson".equals(action) ? "выгрузки json" : "отправки данных"), false);
		UcValueTypeContainer fieldsValueTypeContainer = new UcValueTypeContainer(new UcValueType[] {closeRequestVt});
		List<IscUIFieldMeta> dialogFields = IscUIHelper.convertUcValueTypes(fieldsValueTypeContainer, IscUIHelper.TARGET_UI_FORM, "uib");
		// Gives every generated field a width of 200 and a height of 50.
		com.ui.proxy.smartclient.utils.IscUIHelper.setProperties(dialogFields, new Object[]{"width", 200, "height", 50});
		requestProcessingInfoDialog.getData().getAnyUIObject().setProperty("yesButtonTitle", "Продолжить");
		requestProcessingInfoDialog.getData().getAnyUIObject().setProperty("noButtonTitle", "Отмена");
		requestProcessingInfoDialog.getData().getAnyUIObject().setProperty("dataSourceFields", dialogFields);
		// Records this wrapper's name on the dialog as its componentID.
		requestProcessingInfoDialog.getData().getAnyUIObject().setProperty("componentID", getWrapper().getName());
		requestProcessingInfoDialog.getData().getAnyUIObject().setProperty("oneTime", true);
		requestProcessingInfoDialog.setAsynchronous(true);
		return requestProcessingInfoDialog;
	}
	
	/**
	 * Expects the UI object to carry sopkaRequestId, sopkaRequestNumber and userDesignation. A
	 * non-null fileName means data was downloaded; a null one means it was sent. Returns true only
	 * when the request was also marked finished.
	 */
	protected boolean requestProcessingPostAction(SOZRequest sozRequest, SOZResponse response, UcObject object, String fileName, String targetUrl){
		String sopkaRequestId = getUIObject().getAttribute("sopkaRequestId", String.class);
		String sopkaRequestNumber = getUIObject().getAttribute("sopkaRequestNumber", String.class);
		UserActionController userActionController = getDataController().getController("UserAction", UserActionController.class);
		// Logs a general-export user action for the object's class. The description is the
		// object's designation plus the request number, and the file name and target URL are
		// stored with it.
		userActionController.addUserAction(object.getClassId(), String.valueOf(Constants.OPERATION_GENERAL_EXPORT), getUIObject().getAttribute("userDesignation", String.class), SopkaController.getObjectDesignation(object)+", запрос от НКЦ КИ: "+sopkaRequestNumber, true, fileName, targetUrl);
		UcObject sopkaRequest = getDataController().getUcObject(sopkaRequestId);
		UcValueComposition sopkaRequestValue = (UcValueComposition) sopkaRequest.getValue();
		UcValueText reportValue = sopkaRequestValue.getValueByValueTypeName("incidentrequest_report", UcValueText.class);
		// The first export writes a header line (download or sent wording) followed by the
		// designation. Each later export appends only a newline and the next designation. Example:
		// exports of A then B give "header:\nA\nB".
		if (reportValue.isEmpty()){
			reportValue.setText((fileName != null ? "Выгружены данные" : "Данные отправлены в НКЦ КИ")+":\n"+SopkaController.getObjectDesignation(object));
		} else {
			reportValue.setText(reportValue.getText()+"\n"+SopkaController.getObjectDesignation(object));
		}
		// A missing value or anything other than "true" gives false, so the request stays open and
		// its status is untouched.
		boolean closeSopkaRequest = Boolean.parseBoolean(sozRequest.get("closeRequestVt"));
		if (closeSopkaRequest){
			UcValueList statusValue = sopkaRequestValue.getValueByValueTypeName("incidentrequest_status", UcValueList.class);
			statusValue.setValue(IncidentRequestStatus.FINISHED.value());
		}
		// Saves the updated request through the data controller proxy, passing the whole object as
		// "dataObject".
		getDataControllerProxy().invokeServerMethod(sozRequest, "sopkaGeneral", "save", true, new Object[] {"dataObject", sopkaRequest});
		// A non-UI "refresh" request goes to the current parent task of the caller's client tab,
		// so that tab shows the new report and status.
		SOZRequest refreshParentRequest = new SOZRequest();
		refreshParentRequest.put("action", "refresh");
		refreshParentRequest.setUi(false);
		UIWrapper parentWrapper = getTaskExplorerWrapper().getData().getTaskWrapper(getTaskExplorerWrapper().getData().getCurrentParentTaskId(sozRequest.get("clientTabId")));
		parentWrapper.performAction(refreshParentRequest);
		return closeSopkaRequest;
	}
}
