/*
 * Drives the notification screens and the workstation's message calls through logged-in browser
 * sessions, and checks each answer against SOZ_NOTIFICATIONITEM and SOZ_NOTIFICATIONTYPE read
 * directly with SQL. item() inserts unread notification rows whose ids come from a shared counter.
 * The BeforeAll makes three of them for the admin (delivery user 1510) and one for user1 (1511),
 * and later assertions depend on their dates. list() and mainMenu() reproduce the grid fetch and
 * the menu click, and dataCall() builds the request the data proxy sends to a SOZManager. All
 * tests share the database and the counter, so rows one test adds stay visible to the others.
 */
package com.fennoria.soz.ui.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.fennoria.soz.web.AppSession.element;
import static com.fennoria.soz.web.AppSession.objectId;
import static com.fennoria.soz.web.AppSession.onWebapp;
import static com.fennoria.soz.web.AppSession.update;
import static com.fennoria.soz.web.AppSession.value;

import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.notification.SozNotificationItem;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.notification.SozNotificationType;
import com.fennoria.lib.ucatalog.server.utils.InitialContextManager;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.server.ejb.SOZManager;
import com.fennoria.soz.web.AppSession;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManagerFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The notification screens (menu "Уведомления": the search form with its list, the notification
 * settings) and the message calls of the workstation (check, getAmount, get), as the browser drives them.
 */
public class NotificationUIControllerTest {

    /**
     * Next object id handed out by item(), used for both the UC_OBJECT row and its
     * SOZ_NOTIFICATIONITEM row.
     */
    private static int nextId = 1090400;

    /** The notifications of user "noteuser" (made below), one day apart. */
    private static String oldItem, newItem, securityItem;

    /**
     * The admin's items are dated 5, 1 and 0 days ago, so the period tests can split them by date.
     * The 1511 item checks that one user's list leaves out another user's notifications.
     */
    @BeforeAll
    public static void items() throws Exception {
        AppSession.baseUrl();
        oldItem = item("1510", "T-ui старое уведомление", 5);
        newItem = item("1510", "T-ui новое уведомление", 1);
        securityItem = item("1510", "T-ui причина нарушения безопасности: подбор пароля", 0);
        item("1511", "T-ui уведомление другого пользователя", 0);
    }

    /** An unread message notification for a user, dated some days ago; returns its id. */
    static String item(String deliveryUserId, String description, int daysAgo) throws Exception {
        String id = String.valueOf(nextId++);
        update("insert into UC_OBJECT (OBJECTID, CLASSID, CREATEDATE, UPDATEDATE, CHANGECOUNTER) values (?, '103', now(), now(), 0)", id);
        // The row has notification type 1090001, is created by user 1511, uses delivery type 1 and
        // schedule 10, and is unread (ISMESSAGESENT false). daysAgo is spliced into the interval,
        // so 5 gives now() - interval '5 day'.
        update("insert into SOZ_NOTIFICATIONITEM (OBJECTID, NOTIFICATIONTYPEID, USERID, USERDESCRIPTION, DESCRIPTION, EVENTDATE, DELIVERYUSERID, DELIVERYTYPE, DELIVERYSCHEDULETYPE, ISSENT, ISMESSAGESENT)"
                + " values (?, '1090001', '1511', 'Иванов И.И.', ?, now() - interval '" + daysAgo + " day', ?, 1, 10, false, false)", id, description, deliveryUserId);
        return id;
    }

    static String list(AppSession session, String grid) throws Exception {
        // Asks for rows 0 to 50 sorted by date, newest first, as the grid asks for its first page.
        return session.simpleAjax(grid, "sortField", "Type_NotificationItem_Date", "sortDirection", "descending", "startRow", "0", "endRow", "50");
    }

    /** The link of the workstation's main menu with the caption, clicked: its parameters posted as the menu posts them. */
    static String mainMenu(AppSession session, String caption) throws Exception {
        // Captures the controller, action and nodeId arguments of the menu link whose text is
        // exactly the caption, taken from the main page at /go.
        Matcher link = Pattern.compile("'controller', '([^']*)', 'action', '([^']*)', 'nodeId', '([^']*)'[^>]*>" + caption + "</a>")
                .matcher(session.get("/go").body());
        assertTrue(link.find(), caption);
        return session.menu(link.group(1), link.group(2), link.group(3));
    }

    @Test
    public void theSearchListsTheUsersNotificationsAndMarksThemRead() throws Exception {
        AppSession admin = AppSession.login("admin", "admin");
        // The search screen opens with its criteria form and list grid, and their generated object
        // ids are read from the page.
        String page = admin.menu("Notification", "startsearch", "notifications");
        String grid = objectId(page, "uibNotificationListGrid_template_");
        String data = list(admin, grid);
        assertTrue(data.contains("T-ui новое уведомление") && data.contains("T-ui старое уведомление"), data);
        assertFalse(data.contains("другого пользователя"), data);
        // newest first
        assertTrue(data.indexOf("T-ui новое") < data.indexOf("T-ui старое"), data);
        // the shown page is read now
        assertEquals("t", value("select ISMESSAGESENT from SOZ_NOTIFICATIONITEM where OBJECTID = ?", oldItem));
        // the list asks whether it has to be refreshed: only when the amount has changed
        assertEquals("{refresh: false, forceRefresh: false}", admin.simpleAjax(grid, "action", "check").trim());
        // One more unread item for the admin changes the amount the grid last saw, so the next
        // check asks for a refresh.
        String added = item("1510", "T-ui ещё одно уведомление", 0);
        assertEquals("{refresh: true, forceRefresh: true}", admin.simpleAjax(grid, "action", "check").trim());
        // Moving the added item to user 1510's neighbour 1511 leaves the admin with only the
        // BeforeAll items again for the checks below.
        update("update SOZ_NOTIFICATIONITEM set DELIVERYUSERID = '1511' where OBJECTID = ?", added);

        // period criteria: only the last two days
        String form = objectId(page, "uibNotificationCriteriaForm_template_");
        // The from-date is two days back (2 × 86400000 ms): the item from 1 day ago falls inside
        // it, and the one from 5 days ago does not.
        admin.simpleAjax(form, "action", "save", "Type_NotificationItem_Date_from", new java.text.SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date(System.currentTimeMillis() - 2 * 86400000L)));
        // "refresh" is sent so the grid reads the list again under the criteria just saved.
        data = admin.simpleAjax(grid, "sortField", "Type_NotificationItem_Date", "sortDirection", "descending", "startRow", "0", "endRow", "50", "refresh", "true");
        assertTrue(data.contains("T-ui новое уведомление"), data);
        assertFalse(data.contains("T-ui старое уведомление"), data);
    }

    @Test
    public void thePeriodOfOneDayListsThatDaysNotifications() throws Exception {
        AppSession admin = AppSession.login("admin", "admin");
        String page = admin.menu("Notification", "startsearch", "notifications");
        String today = new java.text.SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date());
        // From and to are both today, so only the item dated 0 days ago matches; the one from 1
        // day ago is outside the day.
        admin.simpleAjax(objectId(page, "uibNotificationCriteriaForm_template_"), "action", "save",
                "Type_NotificationItem_Date_from", today, "Type_NotificationItem_Date_to", today);
        String data = admin.simpleAjax(objectId(page, "uibNotificationListGrid_template_"), "sortField", "Type_NotificationItem_Date", "sortDirection", "descending",
                "startRow", "0", "endRow", "50", "refresh", "true");
        assertTrue(data.contains("T-ui причина нарушения безопасности: подбор пароля"), data);
        assertFalse(data.contains("T-ui новое уведомление"), data);
    }

    @Test
    public void unreadAmountCheckAndReadingTheNextMessage() throws Exception {
        // These two user1 items are dated 2 and 1 days ago. Other tests may leave older unread
        // items for 1511, so the expected oldest message is read from the table instead of
        // assumed.
        String first = item("1511", "T-msg первое сообщение", 2);
        item("1511", "T-msg причина нарушения безопасности: вход с чужого адреса", 1);
        AppSession user = AppSession.login("user1", "user1");
        String unread = "select count(*) from SOZ_NOTIFICATIONITEM where DELIVERYUSERID = '1511' and ISMESSAGESENT = false";
        String amount = user.ajax("_operationType", "getUnreadMessageAmount");
        assertEquals(value(unread), element(amount, "unreadMessageAmount"));
        assertEquals(value(unread + " and DESCRIPTION like '%причина нарушения безопасности%'"), element(amount, "unreadSecurityMessageAmount"));
        // Unread items exist for 1511, so the check reports a new message.
        assertEquals("true", element(user.ajax("_operationType", "checkNewMessage"), "newMessage"));

        // the oldest unread message comes first and is read then
        String oldest = value("select DESCRIPTION from SOZ_NOTIFICATIONITEM where DELIVERYUSERID = '1511' and ISMESSAGESENT = false order by EVENTDATE limit 1");
        // readNewMessage returns the oldest unread item and marks it read, which the ISMESSAGESENT
        // check below confirms for the 2-day-old item when it was the oldest.
        String message = user.ajax("_operationType", "readNewMessage");
        assertEquals(oldest, element(message, "message"));
        // The subject is the name of notification type 1090001, the type item() gives every row.
        assertEquals("Назначение ответственным за отработку инцидента", element(message, "subject"));
        assertEquals("t", value("select ISMESSAGESENT from SOZ_NOTIFICATIONITEM where OBJECTID = ?", first));
        // After the read the unread count from the call again equals the table count, one lower
        // than before.
        assertEquals(value(unread), element(user.ajax("_operationType", "getUnreadMessageAmount"), "unreadMessageAmount"));
    }

    @Test
    public void aMessageWithAnAmpersandIsReadAsWellFormedXml() throws Exception {
        // Dated 30 days ago, the item is older than the other T- items of user 1511, so
        // readNewMessage picks it first.
        String id = item("1511", "T-msg сбой связи & питания", 30);
        AppSession user = AppSession.login("user1", "user1");
        String message = user.ajax("_operationType", "readNewMessage");
        assertEquals("t", value("select ISMESSAGESENT from SOZ_NOTIFICATIONITEM where OBJECTID = ?", id));
        // The reply is parsed as XML, so an ampersand in the description that was not escaped
        // would make parsing fail.
        org.w3c.dom.Document reply = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new org.xml.sax.InputSource(new java.io.StringReader(message.trim())));
        assertEquals("T-msg сбой связи & питания", reply.getElementsByTagName("message").item(0).getTextContent());
    }

    @Test
    public void theUsersSettingsAreCopiedFromTheGeneralOnesAndSaved() throws Exception {
        AppSession user = AppSession.login("user1", "user1");
        String page = mainMenu(user, "Настройки уведомлений пользователя");
        String grid = objectId(page, "uibNotificationSettingsListGrid_template_");
        // Listing the grid makes user1's own copies of the general types, which the count check
        // below compares against.
        String data = user.simpleAjax(grid);
        // the general settings (without the three general types), stored as the user's own
        assertEquals(value("select count(*) from SOZ_NOTIFICATIONTYPE where USERID is null and NAME not like 'Notificationtype_%'"),
                value("select count(*) from SOZ_NOTIFICATIONTYPE where USERID = '1511'"));
        assertFalse(data.contains("Notificationtype_"), data);
        String own = value("select OBJECTID from SOZ_NOTIFICATIONTYPE where USERID = '1511' and OPERATION = 'stepIsReadyForWork_stepResponsible'");
        assertTrue(data.contains("{id: '" + own + "',Type_NotificationType_Name: 'Задание по инциденту готово к работе'"), data);

        // the user turns one notification off and changes the schedule of another
        String daily = value("select OBJECTID from SOZ_NOTIFICATIONTYPE where USERID = '1511' and OPERATION = 'setIncidentResponsibleUser'");
        // preSave carries the edited cells, each named field___objectId. It sets the state of one
        // type to 20 and the delivery schedule of another to 20, while save on the next line
        // stores them.
        user.simpleAjax(grid, "action", "preSave", "Type_NotificationType_State___" + own, "20", "Type_NotificationType_DeliveryScheduleType___" + daily, "20");
        String answer = user.wrapperAction(grid, "ID", grid, "action", "save");
        assertTrue(answer.contains("DIALOG"), answer);
        assertEquals("20", value("select STATE from SOZ_NOTIFICATIONTYPE where OBJECTID = ?", own));
        assertEquals("20", value("select DELIVERYSCHEDULETYPE from SOZ_NOTIFICATIONTYPE where OBJECTID = ?", daily));
        // the general settings stay as they were
        assertEquals("10", value("select STATE from SOZ_NOTIFICATIONTYPE where USERID is null and OPERATION = 'stepIsReadyForWork_stepResponsible'"));
    }

    @Test
    public void theGeneralSettingsFormShowsAndSavesTheGeneralSettings() throws Exception {
        AppSession admin = AppSession.login("admin", "admin");
        String page = mainMenu(admin, "Общие настройки уведомлений");
        String grid = objectId(page, "uibNotificationSettingsListGrid_template_");
        String data = admin.simpleAjax(grid);
        String general = value("select OBJECTID from SOZ_NOTIFICATIONTYPE where USERID is null and OPERATION = 'griibCheifAppointment'");
        assertTrue(data.contains("{id: '" + general + "',"), data);
        // Opening and saving the general settings as admin creates no per-user copies for 1510.
        assertEquals("0", value("select count(*) from SOZ_NOTIFICATIONTYPE where USERID = '1510'"));
        // The general settings page includes the IscHelper.notificationTypeSystemCanEditCell
        // script, which the user's own settings page is not asked to have.
        assertTrue(page.contains("IscHelper.notificationTypeSystemCanEditCell"), page);
        assertTrue(admin.wrapperAction(grid, "ID", grid, "action", "save").contains("DIALOG"));
    }

    /** A data call of the notification controller, as the screens' event managers make it (dataController proxy). */
    static SOZResponse dataCall(SOZManager sozManager, String sessionId, String action, Object... attributes) {
        // The request carries the arm, autologin and the "dataController" attribute, as the
        // screens' event managers send it.
        SOZRequest request = new SOZRequest();
        request.setSessionId(sessionId);
        request.setUserName("admin");
        request.put("arm", "uib_1");
        request.put("autologin", "true");
        request.put("controller", "Notification");
        request.put("action", action);
        request.setAttribute("dataController", true);
        // Attributes come as name/value pairs, so the names are cast to String and the values are
        // passed unchanged.
        for (int i = 0; i < attributes.length; i += 2) {
            request.setAttribute((String) attributes[i], attributes[i + 1]);
        }
        return sozManager.perform(request);
    }

    @Test
    public void searchAndLoadObjectsOfTheDataProxy() throws Exception {
        // Ids of all of the admin's items joined with commas, newest first, matching the order the
        // search is asked for (date descending).
        String expected = value("select string_agg(OBJECTID, ',' order by EVENTDATE desc) from SOZ_NOTIFICATIONITEM where DELIVERYUSERID = '1510'");
        SOZResponse[] responses = onWebapp(() -> {
            // The manager is built directly with the application's entity manager factory. It runs
            // on a web application thread so the JNDI lookup resolves there.
            SOZManager sozManager = new SOZManager((EntityManagerFactory) InitialContextManager.lookup("entityManagerFactory"));
            String sessionId = "t-proxy-" + System.nanoTime();
            SozNotificationItem criteria = (SozNotificationItem) sozManager.performDataController(
                    AppSession.methodCall("Notification", "createEmptyUcObject", Constants.SOZ_DOMAINID, "Class_NotificationItem"));
            // The empty criteria object is narrowed to delivery user 1510, so the search returns
            // the admin's items only.
            criteria.getDeliveryUserId().setObjectId("1510");
            SOZResponse search = dataCall(sozManager, sessionId, "search", "criteriaNotificationItem", criteria, "sortFieldName", "Type_NotificationItem_Date", "sortAscending", false);
            SOZResponse load = dataCall(sozManager, sessionId, "loadobjects", "objectIds", Arrays.asList(securityItem, oldItem));
            return new SOZResponse[] {search, load};
        });
        assertEquals(expected, responses[0].get("objectIds"));
        @SuppressWarnings("unchecked")
        List<UcObject> objects = (List<UcObject>) responses[1].get("objects");
        // loadobjects returns the objects in the order the ids were asked for, security item
        // first.
        assertEquals(Arrays.asList(securityItem, oldItem), Arrays.asList(objects.get(0).getId(), objects.get(1).getId()));
        SozNotificationItem loaded = (SozNotificationItem) objects.get(1);
        assertEquals("T-ui старое уведомление", loaded.getDescription().getText());
        // the related notification type comes with it
        assertEquals("Назначение ответственным за отработку инцидента",
                loaded.getNotificationTypeId().getObject(SozNotificationType.class).getName().getText());
    }
}
