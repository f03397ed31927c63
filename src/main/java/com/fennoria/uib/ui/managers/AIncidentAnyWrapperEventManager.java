/*
 * Base for incident form event managers, holding an IncidentController that is set from outside
 * plus helpers that edit an incident and its form. transferUpload2FileValue writes an upload to
 * disk under the incident's key and fills an empty file value with its metadata. addAnotherFile
 * and removeFile keep a file value's type and its form field in step. sendToEspp calls that server
 * method for the incident held in the UI object's attributes. On failure it either shows a dialog,
 * or logs the error in the incident, saves it and rethrows; the resulting incident is always
 * written back to the incident attribute.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.utils.DateTimeUtils;
import com.fennoria.lib.ucatalog.common.utils.FileUtils;
import com.fennoria.lib.ucatalog.common.utils.crypto.CryptoModule;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibIncident;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueFile;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.FileParameter;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.helpers.IscUIHelper;
import com.fennoria.soz.ui.managers.menu.AnyWrapperCommonEventManager;
import com.fennoria.soz.ui.wrappers.UIAnyWrapper;
import com.fennoria.uib.server.controller.IncidentController;
import com.ui.proxy.smartclient.widget.IscUIObjectFactory;
import com.ui.proxy.smartclient.widget.field.IscUIFieldMeta;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

abstract class AIncidentAnyWrapperEventManager extends AnyWrapperCommonEventManager {

    private static final long serialVersionUID = 1L;
    
    private static Logger logger = Logger.getLogger(IncidentUIEventManagerBuilder.class);
    
    /**
     * Transient, so it is not serialized. Unlike the sibling managers it is never fetched lazily
     * and stays null until setDataController is called.
     */
    private transient IncidentController dataController;
    
    public void setDataController(IncidentController dataController) {
        this.dataController = dataController;
    }
    
    protected IncidentController getDataController() throws SOZException {
        return dataController;
    }
    
    /**
     * Acts only when valueFile is empty and leaves a filled value untouched. The upload is read
     * from the itemFile parameter. Its stored name is the hex digest of the original name plus the
     * current millis, so two uploads of the same name get distinct paths. The path has the form
     * /<objectKey>/<hex> under the static_files_folder setting, and the relative part becomes the
     * value's URL. Any failure is rethrown as a SOZException with ERROR_SYSTEM.
     */
    public void transferUpload2FileValue(SOZRequest sozRequest, UibIncident incident, UcValueFile valueFile) {
        if (valueFile.isEmpty()) {
            try {
                FileParameter fileParameter = sozRequest.getFileParameters().get("itemFile");
                String attachmentFileName = fileParameter.getFileName();
                String encodedFileName = new String(CryptoModule.getInstance().toHex(CryptoModule.getInstance().getDigest((attachmentFileName + "_" + System.currentTimeMillis()).getBytes())));
                String targetUrl = "/" + incident.getObjectKey() + "/" + encodedFileName;
                File staticFilesDir = new File(ApplicationProperties.getSystemProperty("application_settings.static_files_folder"));
                File targetFile = new File(staticFilesDir.getAbsolutePath() + targetUrl);
                if (!targetFile.getParentFile().exists()) {
                    targetFile.getParentFile().mkdirs();
                }
                FileUtils.storeFile(targetFile, fileParameter.getFileContent());
                // The checksum is taken from the file as written to disk, not from the request
                // bytes.
                String checkSum = new String(CryptoModule.getInstance().toHex(CryptoModule.getInstance().createChecksum(targetFile)));
                valueFile.setFileName(attachmentFileName);
                // The extension is the text after the last occurrence of character code 46 in the
                // name, or null when that character is absent.
                String fileExtension = (attachmentFileName.lastIndexOf(46)) != -1 ? attachmentFileName.substring(attachmentFileName.lastIndexOf(46) + 1) : null;
                valueFile.setFileExtension(fileExtension);
                valueFile.setDataLength(fileParameter.getFileContent().length);
                if (attachmentFileName.indexOf(46) != -1) {
                    valueFile.setFileExtension(attachmentFileName.substring(attachmentFileName.lastIndexOf(46) + 1));
                }
                valueFile.setFileType(null);
                valueFile.setUsage(com.fennoria.lib.ucatalog.common.Constants.FILEVALUE_USAGE_VALUEFILE);
                valueFile.setCheckSum(checkSum);
                valueFile.setUrl(targetUrl);
            } catch (Exception exc) {
                throw new SOZException(Constants.ERROR_SYSTEM, exc);
            }
        }
    }

    /**
     * Adds a new file value to the incident, registers its value type, and appends a form field
     * for it that has no title and spans two columns. The value is returned so the caller can fill
     * it later.
     */
    protected UcValueFile addAnotherFile(UibIncident incident, List<IscUIFieldMeta> newIncidentFields, Collection<UcValueType> valueTypes) throws UCatalogException {
        UcValueFile anotherFile = incident.addFileValue();
        valueTypes.add(anotherFile.getValueType());
        IscUIFieldMeta anotherFileMeta = IscUIHelper.convertUcValueType(anotherFile.getValueType(), IscUIHelper.TARGET_UI_FORM, "uib");
        anotherFileMeta.setProperty("showTitle", false).setProperty("colSpan", 2);
        newIncidentFields.add(anotherFileMeta);
        return anotherFile;
    }

    /**
     * Undoes addAnotherFile for the form: it drops the value type and the first field whose
     * fieldName equals the type's name, skipping fields that have no fieldName. The value stays on
     * the incident.
     */
    protected void removeFile(UcValueFile valueFile, List<IscUIFieldMeta> fields, Collection<UcValueType> valueTypes) {
        valueTypes.remove(valueFile.getValueType());
        for (Iterator<IscUIFieldMeta> newIncidentFieldsIterator = fields.iterator(); newIncidentFieldsIterator.hasNext();) {
            IscUIFieldMeta fieldMeta = newIncidentFieldsIterator.next();
            if (fieldMeta.getProperty("fieldName") != null && fieldMeta.getProperty("fieldName").equals(valueFile.getValueType().getName())) {
                newIncidentFieldsIterator.remove();
                break;
            }
        }
    }
    
    protected void sendToEspp(SOZRequest sozRequest, SOZResponse sozResponse) {
        // Prefers savedIncident over incident when both are set.
        UibIncident incident = (getUIObject().getAttribute("savedIncident") != null) ? getUIObject().getAttribute("savedIncident", UibIncident.class) : getUIObject().getAttribute("incident", UibIncident.class);
        try {
            incident = (UibIncident)getDataControllerProxy().invokeServerMethod(sozRequest, "uibIncident", "sendToEspp", true, new Object[] {"incident", incident}).get("dataObject");
        } catch (Exception exc) {
            // A business SOZException that carries an attachment, thrown directly or as the cause,
            // is handled quietly. The attached incident replaces the local one and the message is
            // shown in a one-time InfoDialog, with nothing rethrown.
            if ((exc instanceof SOZException && ((SOZException)exc).isBusinessException() && ((SOZException)exc).getAttachment() != null) || (
                exc.getCause() != null && exc.getCause() instanceof SOZException && ((SOZException)exc.getCause()).isBusinessException() && ((SOZException)exc.getCause()).getAttachment() != null)) {
                SOZException sozexc = (exc instanceof SOZException) ? (SOZException)exc : (SOZException)exc.getCause();
                incident = (UibIncident)sozexc.getAttachment();
                UIAnyWrapper errorMessageDialog = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(sozRequest.getSessionId()).newIscUIObject("InfoDialog.template"));
                errorMessageDialog.getData().getAnyUIObject().setProperty("contents", sozexc.getMessage());
                addOneTimeDialog(sozResponse, errorMessageDialog);
                return;
            } 
            logger.error("IncidentAnyWrapperCommonEventManager --> sendToEspp", exc);
            // For any other failure, a timestamped entry is appended to the incident's log after a
            // blank line, using a date shifted by the orgunit. The incident is then flagged for
            // sending, saved, and the error is rethrown.
            StringBuilder logStr = new StringBuilder();
            if (!incident.getUibLog().isEmpty()) {
                logStr.append(incident.getUibLog().getText());
                logStr.append("\n\n");
            } 
            Date currentDate = IncidentController.shiftDateByRoad(incident.getOrgunit(), new Date(), false);
            logStr.append("[" + DateTimeUtils.dateTimeInputFormat().format(currentDate) + "] Ошибка регистрации инцидента " + incident.getInumber().getText() + " в АСУ ЕСПП\nПричина: " + exc.getMessage());
            incident.getUibLog().setText(logStr.toString());
            incident.getSendToESPP().setValue(true);
            incident = (UibIncident)getDataControllerProxy().invokeServerMethod(sozRequest, "uibIncident", "save", true, new Object[] {"dataObject", incident})
              .get("dataObject");
            Exception sozexc;
            if (exc.getCause() != null && exc.getCause() instanceof SOZException) {
                sozexc = (Exception)exc.getCause();
            } else {
                sozexc = exc;
            } 
            // The support contacts depend on the message: one containing ЕСПП selects the espp
            // email property and phone, and anything else selects uib, e.g.
            // soz_settings.uib_support_email.
            String problemSystem = (sozexc.getMessage() != null && sozexc.getMessage().indexOf("ЕСПП") != -1) ? "espp" : "uib";
            String errorMessage = "Ошибка регистрации инцидента " + incident.getInumber().getText() + " в АСУ ЕСПП\nПричина: " + sozexc.getMessage() + "\nСлужба поддержки: email: " + ApplicationProperties.getSystemProperty("soz_settings." + problemSystem + "_support_email") + "\nтелефон: " + 
              IncidentController.getSupportPhoneByRoad(problemSystem, incident.getOrgunit());
            // Keeps the cause's code when the cause is a SOZException, otherwise uses
            // ERROR_DATABASE_ACCESS.
            throw new SOZException((sozexc instanceof SOZException) ? ((SOZException)sozexc).getCode() : Constants.ERROR_DATABASE_ACCESS, errorMessage, sozexc, true);
        } finally {
            // Runs on every path, including the rethrow, so the attribute holds the last incident
            // seen here: the server result, the attachment or the saved copy.
            getUIObject().setAttribute("incident", incident);
        } 
    }
    
}
