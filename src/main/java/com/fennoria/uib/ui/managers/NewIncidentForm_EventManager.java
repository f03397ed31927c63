/*
 * Handles requests from the new-incident form, keeping its state in UI object attributes:
 * "incident" is the incident being edited, "savedIncident" the copy returned by saving, and
 * "valueTypes" with the "dataSourceFields" property describe the form. Without a "dialog"
 * parameter the action picks the work: "continue" validates and saves, the file actions attach,
 * download or remove attachments, the section actions toggle a section, and "save" and "get"
 * return the incident as JSON. "continue" may open a yes/no "autoRegisterConfirm" dialog. Its
 * answer comes back as a later request that carries "dialog" and reads "savedIncident", so that
 * request relies on "continue" having run first.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.FileDescriptor;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibGriib;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibIncident;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueFile;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.wrappers.UIAnyWrapper;
import com.fennoria.uib.server.controller.OrderController;
import com.ui.proxy.smartclient.utils.IscUIHelper;
import com.ui.proxy.smartclient.widget.IRequest;
import com.ui.proxy.smartclient.widget.IResponse;
import com.ui.proxy.smartclient.widget.IscUIObject;
import com.ui.proxy.smartclient.widget.IscUIObjectFactory;
import com.ui.proxy.smartclient.widget.field.IscUIFieldMeta;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Здесь реализованы события формы для создания нового инцидента
 *
 */
class NewIncidentForm_EventManager extends AIncidentAnyWrapperEventManager
{

    private static final long serialVersionUID = 1L;

    @Override
    public IResponse perform(IRequest request)
    {
        SOZRequest sozRequest = (SOZRequest) request;

        String action = sozRequest.getAction();
        // A request without an action is treated as "get", so it returns the incident as JSON.
        if (action == null) // хак
        {
            action = "get";
        }

        // One response collects the results. The file-upload success path, file removal and
        // section toggling return early; every other path falls through to the final return.
        SOZResponse response = new SOZResponse();

        // Если запрос был создан не диалоговым окном,
        if (request.get("dialog") == null)
        {
            if ("continue".equals(action))
            {
                UibIncident incident = getUIObject().getAttribute("incident", UibIncident.class);

                // The result maps each invalid field name to an error code, so an empty map means
                // the incident may be saved.
                Map<String, Integer> invalidFields = BusinessDataHandler.validateValue(incident.getValue(),
                        false);
                if (invalidFields.size() > 0)
                {

                    // Each code is turned into its message and sent as JSON, and the incident is
                    // not saved while any field is invalid.
                    Map<String, String> invalidFieldErrors = new HashMap<String, String>();
                    for (String fieldName : invalidFields.keySet())
                    {
                        int error = invalidFields.get(fieldName);
                        invalidFieldErrors.put(fieldName, Constants.getValidationMessage(error));
                    }
                    response.addResult("SIMPLEASYNCHRESULT",
                            IscUIHelper.serializeMap2JSON(invalidFieldErrors));
                } else
                {
                    try
                    {
                        // The descriptor list is rebuilt from scratch so that a repeated
                        // "continue" does not add the same files twice. Empty file slots are
                        // skipped.
                        incident.getFilesDescriptor().clear();
                        for (UcValueFile valueFile : incident.getFileValues())
                        {
                            if (valueFile.isEmpty())
                                continue;

                            incident.getFilesDescriptor().add(
                                    new FileDescriptor(valueFile.getFileName(), valueFile
                                            .getFileExtension(), valueFile.getFileDescription(), valueFile
                                            .getDataLength(), valueFile.getUrl(), valueFile.getCheckSum()));
                        }
                        // The files-processed flag is set to false only when at least one
                        // descriptor was added.
                        if (!incident.getFilesDescriptor().isEmpty())
                        {
                            incident.getFilesProcessed().setValue(false);
                        }
                    } catch (UCatalogException ucexc)
                    {
                        // Catalog errors raised while building the descriptors surface as a system
                        // error.
                        throw new SOZException(com.fennoria.soz.common.constants.Constants.ERROR_SYSTEM, ucexc);
                    }

                    /*
                     * Сначала сохранение, потом получение сохраненного объекта
                     */

                    incident = (UibIncident) getDataControllerProxy().invokeServerMethod(
                            (SOZRequest) request, "uibIncident", "save", true, //
                            new Object[] { "dataObject", incident }).get("dataObject");

                    // The saved object is stored apart from the edited one because the dialog
                    // answer arrives in a separate request and needs its id.
                    getUIObject().setAttribute("savedIncident", incident);

                    UibGriib autoRegisterGriib = null;
                    // Auto-registration is looked up only for incidents in state 0. In any other
                    // state autoRegisterGriib stays null and the task closes at once.
                    if (incident.getState().equals(0))
                    {
                        // Есть ли ГРИИБ для автоматической регистрации такого инцидента?
                        autoRegisterGriib = (getDataController().getController("uibOrder", //
                                OrderController.class)).getAutoRegisterGriib(incident);
                    }
                    // When a group is found, closing the task is deferred to the dialog answer
                    // instead of happening here.
                    if (autoRegisterGriib != null)
                    {
                        // если она есть, спрашиваем пользователя, выполнять ли автоматическую регистрацию
                        UIAnyWrapper autoRegisterConfirmDialog = new UIAnyWrapper(
                                IscUIObjectFactory.getIscUIObjectFactory(sozRequest.getSessionId())
                                        .newIscUIObject("YesNoDialog.template", "autoRegisterConfirm"));
                        // The question shown to the user includes the text of the group's name.
                        autoRegisterConfirmDialog
                                .getData()
                                .getAnyUIObject()
                                .setProperty(
                                        "contents",
                                        "Выполнить автоматическую регистрацию инцидента в рабочей группе "
                                                + autoRegisterGriib.getName().getText() + "?");
                        // The form's own ID is passed to the dialog as componentID.
                        autoRegisterConfirmDialog.getData().getAnyUIObject()
                                .setProperty("componentID", getUIObject().getID());

                        autoRegisterConfirmDialog.getData().getAnyUIObject()
                                .setProperty("oneTime", false);

                        // The dialog is added to this response, and the current task stays open
                        // until the answer arrives.
                        addDialog(response, autoRegisterConfirmDialog);
                    } else
                    {
                        // With no auto-registration the task open in the client's tab is closed
                        // straight after saving.
                        getTaskExplorerWrapper().getData().closeCurrentTask(
                                sozRequest.get("clientTabId"));
                    }

                }
            }
            // если прилетела загрузка файла
            else if ("uploadFile".equals(action))
            {
                UibIncident incident = getUIObject().getAttribute("incident",
                        UibIncident.class);
                // Without uploaded file parameters nothing changes, and an empty response is
                // returned.
                if (sozRequest.getFileParameters() != null)
                {
                    // The request names the target file slot by its value type name.
                    UcValueFile valueFile = (UcValueFile) ((UcValueComposition) incident.getValue())
                            .getValueByValueTypeName(sozRequest.get("fileValueTypeName"));

                    // Only an existing slot that is still empty receives the upload. Otherwise the
                    // branch falls through and returns an empty response.
                    if ((valueFile != null) && valueFile.isEmpty())
                    {
                        transferUpload2FileValue(sozRequest, incident, valueFile);

                        try
                        {
                            List<IscUIFieldMeta> newIncidentFields = (List<IscUIFieldMeta>) getUIObject()
                                    .getProperty("dataSourceFields", List.class);
                            // A further file value is appended to the incident and returned, so
                            // its value type name can be registered with the form fields.
                            UcValueFile anotherFile = addAnotherFile(incident, newIncidentFields,
                                    (Collection<UcValueType>) getUIObject().getAttribute("valueTypes", Collection.class));

                            // The fields are scanned from the end, and the name is added only to
                            // the last field that has a "fieldNames" collection. If no field has
                            // one, the name is not registered.
                            for (int index = newIncidentFields.size() - 1; index >= 0; index--)
                            {
                                IscUIFieldMeta field = newIncidentFields.get(index);

                                Collection<String> fieldNames;
                                if ((fieldNames = (Collection<String>) field.getProperty("fieldNames",
                                        Collection.class)) != null)
                                {
                                    fieldNames.add(anotherFile.getValueType().getName());
                                    break;
                                }
                            }

                            // The serialize cache is cleared so that the next serialization
                            // reflects the changed field metadata.
                            getUIObject().resetSerializeCache();

                            return response;
                        } catch (UCatalogException ucexc)
                        {
                            // Catalog errors during this step are reported as a database access
                            // error.
                            throw new SOZException(com.fennoria.soz.common.constants.Constants.ERROR_DATABASE_ACCESS, ucexc);
                        }

                    }
                }
            }
            // если прилетела скачка файла
            else if ("downloadFile".equals(action))
            {
                UibIncident incident = getUIObject().getAttribute("incident",
                        UibIncident.class);

                UcValueComposition incidentValue = (UcValueComposition) incident.getValue();

                // The incident's composition value is handed to downloadFile, which fills the
                // response.
                downloadFile(sozRequest, response, incidentValue);
            }
            // если прилетела удаление файла
            else if ("removeFile".equals(action))
            {
                UibIncident incident = getUIObject().getAttribute("incident",
                        UibIncident.class);

                IscUIObject formUIObject = getUIObject();

                // The file to remove is looked up by the value type name sent with the request.
                UcValueFile valueFile = (UcValueFile) ((UcValueComposition) incident.getValue())
                        .getValueByValueTypeName(sozRequest.get("fileValueTypeName"));

                Collection<UcValueType> valueTypes = (Collection<UcValueType>) formUIObject.getAttribute(
                        "valueTypes", Collection.class);

                List<IscUIFieldMeta> newIncidentFields = (List<IscUIFieldMeta>) formUIObject.getProperty(
                        "dataSourceFields", List.class);

                // The form metadata is updated before the value is dropped from the incident.
                removeFile(valueFile, newIncidentFields, valueTypes);

                try
                {
                    incident.getFileValues().remove(valueFile);

                    File staticFilesDir = new File(
                            ApplicationProperties.getSystemProperty("application_settings.static_files_folder"));
                    // The path is the static folder's absolute path joined to the file URL with no
                    // separator added. For example, "/srv/static" and "/up/a.pdf" give
                    // "/srv/static/up/a.pdf", so the URL must begin with a separator.
                    File targetFile = new File(staticFilesDir.getAbsolutePath() + valueFile.getUrl());

                    // A file that is missing is ignored. A file that cannot be deleted now is
                    // scheduled for deletion when the JVM exits.
                    if (targetFile.exists() && !targetFile.delete())
                    {
                        targetFile.deleteOnExit();
                    }
                } catch (Exception exc)
                {
                    // Any failure while removing the value or deleting the file is reported as a
                    // system error.
                    throw new SOZException(com.fennoria.soz.common.constants.Constants.ERROR_SYSTEM, exc);
                }

                // This mirrors the upload branch: the name is removed from the last field that has
                // a "fieldNames" collection.
                for (int index = newIncidentFields.size() - 1; index >= 0; index--)
                {
                    IscUIFieldMeta field = newIncidentFields.get(index);

                    Collection<String> fieldNames;
                    if ((fieldNames = (Collection<String>) field.getProperty("fieldNames", Collection.class)) != null)
                    {
                        fieldNames.remove(valueFile.getValueType().getName());
                        break;
                    }
                }

                formUIObject.resetSerializeCache();

                // The whole wrapper is returned so the client can redraw the form without the
                // removed slot.
                response.addResult("REFRESHWRAPPER", getWrapper());

                return response;
            }
            // если прилетела команда упаковать/распаковать секцию
            else if ("collapseSection".equals(action) || "expandSection".equals(action))
            {
                String sectionName = request.get("sectionName");

                IscUIObject formUIObject = getUIObject();

                List<IscUIFieldMeta> newIncidentFields = (List<IscUIFieldMeta>) formUIObject.getProperty(
                        "dataSourceFields", List.class);
                int newIncidentFieldsSize = newIncidentFields.size();

                // Only the first field whose "sectionName" matches is changed. It is set to true
                // for "expandSection" and false for "collapseSection".
                for (int index = 0; index < newIncidentFieldsSize; index++)
                {
                    IscUIFieldMeta field = newIncidentFields.get(index);

                    if (field.getProperty("sectionName") != null
                            && field.getProperty("sectionName").equals(sectionName))
                    {
                        field.setProperty("sectionExpanded", "expandSection".equals(action));
                        formUIObject.resetSerializeCache();
                        break;
                    }
                }

                // The client receives only a placeholder result, because the change lives in the
                // server-side field metadata.
                response.addResult("ASYNCHRESULT", "DUMMY");

                return response;
            } else if ("save".equals(action))
            {
                UibIncident incident = getUIObject().getAttribute("incident",
                        UibIncident.class);

                // The values submitted with the request are copied into the incident's value
                // before it is returned as JSON.
                BusinessDataHandler.getValueFromMap(incident.getValue(), sozRequest, true, true, null);

                response.addResult("SIMPLEASYNCHRESULT", com.fennoria.soz.ui.helpers.IscUIHelper.object2JSON(
                        incident,
                        (Collection<UcValueType>) getUIObject().getAttribute("valueTypes", Collection.class)));
            } else if ("get".equals(action))
            {
                UibIncident incident = getUIObject().getAttribute("incident",
                        UibIncident.class);

                response.addResult("SIMPLEASYNCHRESULT", com.fennoria.soz.ui.helpers.IscUIHelper.object2JSON(
                        incident,
                        (Collection<UcValueType>) getUIObject().getAttribute("valueTypes", Collection.class)));
            } else
            {
                // Any unrecognised action gets a fixed status object.
                response.addResult("SIMPLEASYNCHRESULT", "{status: 0}");
            }
        } else if (request.get("dialog") != null)
        {
            // Only the "autoRegisterConfirm" dialog is handled. An answer from any other dialog
            // returns an empty response.
            if ("autoRegisterConfirm".equals(request.get("dialog")))
            {
                if ("yes".equals(action))
                {
                    // старт автоматического процесса

                    UibIncident incident = getUIObject().getAttribute("savedIncident",
                            UibIncident.class);

                    // The automatic process is started with the id of the saved incident, not the
                    // edited copy.
                    incident = (UibIncident) getDataControllerProxy().invokeServerMethod(
                            (SOZRequest) request, "uibIncident", "start", true, //
                            new Object[] { "id", incident.getId() }).get("dataObject");
                }

                // The dialog and the current task are closed for any answer, "yes" or not.
                closeDialog(response, request.get("dialog"));

                getTaskExplorerWrapper().getData().closeCurrentTask(sozRequest.get("clientTabId"));
            }
        }

        return response;
    }

}
