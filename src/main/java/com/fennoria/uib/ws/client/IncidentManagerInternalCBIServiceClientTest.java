package com.fennoria.uib.ws.client;

import com.fennoria.lib.ucatalog.common.utils.FileUtils;
import com.fennoria.rzd.uib.jaxws.client.webproxy.generated.Attachment;
import com.fennoria.rzd.uib.jaxws.client.webproxy.generated.IncidentCBI;
import com.fennoria.rzd.uib.jaxws.client.webproxy.generated.IncidentCBINode;
import com.fennoria.rzd.uib.jaxws.client.webproxy.generated.IncidentRuleCBI;
import com.fennoria.rzd.uib.jaxws.client.webproxy.generated.OperationInternalStatus;
import com.sun.org.apache.xerces.internal.jaxp.datatype.XMLGregorianCalendarImpl;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Тестовый класс вызова веб-сервиса обработки ИБ инцидентов системы УИБ
 */
public class IncidentManagerInternalCBIServiceClientTest {

	/**
	 * Лог4j
	 */
	private static Logger logger = Logger.getLogger(IncidentManagerInternalCBIServiceClientTest.class);

	/**
	 * Консольный запуск с параметрами (их нет)
	 *
	 * @param args not using
	 */
	public static void main(String[] args) {
		// Only createIncident runs. The other calls are reached by changing this line.
		createIncident();
	}

	/**
	 * Выполнение метода IncidentManagerInternalCBIServiceClient.notifyRoadNodesAmount (Отправка данных по количеству дорожных узлов)
	 */
	private static void notifyRoadNodesAmount() {
		IncidentManagerInternalCBIServiceClient incidentManagerClient = IncidentManagerInternalCBIServiceClient.getClient();
		// The host, port and alias come from the -Dhost, -Dport and -Dalias system properties and
		// fall back to localhost, 8080 and "" (the root context).
		String host = System.getProperty("host", "localhost");
		incidentManagerClient.setHost(host);
		incidentManagerClient.setPort(System.getProperty("port", "8080"));
		incidentManagerClient.setAlias(System.getProperty("alias", ""));

		try {
			// This sends the node count 250 for subdivision code ЦБИ and prints the boolean reply.
			boolean result = incidentManagerClient.notifyRoadNodesAmount("ЦБИ", 250);
			System.out.println(result);
		} catch (MalformedURLException e) {
			logger.error("notifyRoadNodesAmount error", e);
		}
	}

	/**
	 * Выполнение метода IncidentManagerInternalCBIServiceClient.calculateEndDate (Расчёт даты окончания по дате начала и длительности)
	 */
	private static void calculateEndDate() {
		try {
			IncidentManagerInternalCBIServiceClient incidentManagerClient = IncidentManagerInternalCBIServiceClient.getClient();
			String host = System.getProperty("host", "localhost");
			incidentManagerClient.setHost(host);
			incidentManagerClient.setPort(System.getProperty("port", "8080"));
			incidentManagerClient.setAlias(System.getProperty("alias", ""));
			// The duration argument is in milliseconds, as in calculateEndDateForRoad.
			Date result = incidentManagerClient.calculateEndDate(new Date(), 38734430L);
			System.out.println(result);
		} catch (MalformedURLException e) {
			logger.error("notifyRoadNodesAmount error", e);
		}
	}

	/**
	 * Выполнение метода IncidentManagerInternalCBIServiceClient.calculateEndDateForRoad (Расчёт даты окончания по дате начала и длительности для подразделения)
	 */
	private static void calculateEndDateForRoad() {
		try {
			IncidentManagerInternalCBIServiceClient incidentManagerClient = IncidentManagerInternalCBIServiceClient.getClient();
			String host = System.getProperty("host", "localhost");
			incidentManagerClient.setHost(host);
			incidentManagerClient.setPort(System.getProperty("port", "8080"));
			incidentManagerClient.setAlias(System.getProperty("alias", ""));
			// 57600000 ms is 16 hours, applied from now for the given subdivision code.
			Date result = incidentManagerClient.calculateEndDateForRoad(new Date(), 57600000L, "ЦБИ");
			//--@ FLAG: Целочисленное выражение, содержащее длительность (мсек)
			System.out.println(result);
		} catch (MalformedURLException e) {
			logger.error("calculateEndDateForRoad error", e);
		}
	}

	/**
	 * Выполнение метода IncidentManagerInternalCBIServiceClient.getIncident (Запрос инцидента по номеру)
	 */
	private static void getIncident(String incidentNumber) {
		try {
			IncidentManagerInternalCBIServiceClient incidentManagerClient = IncidentManagerInternalCBIServiceClient.getClient();
			String host = System.getProperty("host", "localhost");
			incidentManagerClient.setHost(host);
			incidentManagerClient.setPort(System.getProperty("port", "8080"));
			incidentManagerClient.setAlias(System.getProperty("alias", ""));
			IncidentCBI incident = incidentManagerClient.getIncident(incidentNumber);//--@ FLAG: Номер инцидента
			System.out.println(incident);
		} catch (Exception e) {
			logger.error("getIncident error", e);
		}
	}

	/**
	 * Выполнение метода IncidentManagerInternalCBIServiceClient.createIncidentWithResponse (Регистрация инцидента)
	 */
	private static void createIncident() {
		// The incident number is a constant, so every run submits the same number.
		IncidentCBI incident = new IncidentCBI();
		//--@ NITE: Номер ИБ инцидента
		String incidentNumber = "ЦБИ-01835";
		incident.setNumber(incidentNumber);
		//--@ NITE: Краткое описание
		incident.setShortDescription("test");
		//--@ NITE: Номер правила возникновения инцидента
		incident.setIncidentRuleNumber("17");
		//--@ NITE: Категория
		incident.setCategory("Вредоносное ПО");
		//--@ NITE: Тип
		incident.setType("Потенциальная опасность");
		//--@ NITE: Структурное подразделение, зона ответственности
		incident.setOrgunit("ЦБИ");
		//--@ NITE: ФИО оператора
		incident.setOperatorFio("Иванов Иван Иванович");
		//--@ NITE: Адрес электронной почты оператора
		incident.setOperatorEmail("test@test.ru");
		//--@ NITE: Номер телефона оператора
		incident.setOperatorPhone("123456789");
		//--@ NITE: Источник регистрации
		incident.setSource("СМИБ КС");
		//--@ NITE: Узлы, на которых произошел инцидент
		List<IncidentCBINode> pcNodes = new ArrayList<>();
		// The first two nodes share a PC name and differ only by IP address.
		IncidentCBINode node = new IncidentCBINode();
		node.setIpAddress("192.168.2.8");//--@ NITE: IP-адрес
		node.setPcName("host-a.example");//--@ NITE: Доменное имя ПК
		node.setOsVersion("Windows Server 2008 R2");//--@ NITE: Версия операционной системы
		node.setSozAgentInstalled(true);//--@ NITE: Наличие установленного агента СОЗ
		node.setPoKAVInstalled("Kaspersky Endpoint Security 10 для Windows");//--@ NITE: ПО антивирусной защиты
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(new Date());
		// Each node gets an antivirus update date eight hours after the current time.
		calendar.add(GregorianCalendar.HOUR_OF_DAY, 8);
		node.setAntivirusUpdateDate(new XMLGregorianCalendarImpl(calendar));//--@ NITE: Дата и время обновления антивируса
		pcNodes.add(node);

		node = new IncidentCBINode();
		node.setIpAddress("192.168.2.9");//--@ NITE: IP-адрес
		node.setPcName("host-a.example");//--@ NITE: Доменное имя ПК
		node.setOsVersion("Windows Server 2008 R2");//--@ NITE: Версия операционной системы
		node.setSozAgentInstalled(true);//--@ NITE: Наличие установленного агента СОЗ
		node.setPoKAVInstalled("Kaspersky Endpoint Security 10 для Windows");//--@ NITE: ПО антивирусной защиты
		// A new calendar is built for each node rather than moving the previous one again.
		calendar = new GregorianCalendar();
		calendar.setTime(new Date());
		calendar.add(GregorianCalendar.HOUR_OF_DAY, 8);
		node.setAntivirusUpdateDate(new XMLGregorianCalendarImpl(calendar));//--@ NITE: Дата и время обновления антивируса
		pcNodes.add(node);

		node = new IncidentCBINode();
		node.setIpAddress("192.168.2.36");//--@ NITE: IP-адрес
		node.setPcName("host-b.example");//--@ NITE: Доменное имя ПК
		node.setOsVersion("Windows Server 2012 R2");//--@ NITE: Версия операционной системы
		node.setSozAgentInstalled(true);//--@ NITE: Наличие установленного агента СОЗ
		node.setPoKAVInstalled("Kaspersky Endpoint Security 10 для Windows");//--@ NITE: ПО антивирусной защиты
		calendar = new GregorianCalendar();
		calendar.setTime(new Date());
		calendar.add(GregorianCalendar.HOUR_OF_DAY, 8);
		node.setAntivirusUpdateDate(new XMLGregorianCalendarImpl(calendar));//--@ NITE: Дата и время обновления антивируса
		pcNodes.add(node);
		// The node list is attached only after all three nodes are added.
		incident.setPcNodes(pcNodes);//--@ NITE: Список ПК

		incident.setInitiator("СИСТЕМА МОНИТОРИНГА СМИБ КС");//--@ NITE: Инициатор инцидента
		//--@ NITE: Уровень влияния
		incident.setImpactLevel("Низкий");

		try {
			// The list is set before any file is read. A missing or unreadable file leaves it
			// empty or partly filled, never null. The error is only logged and the incident is
			// still sent.
			incident.setAttachments(new ArrayList<Attachment>());
			Attachment attachment1 = new Attachment();
			attachment1.setFileName("out.log");
			// out.log is resolved against the working directory. The same file is attached three
			// times, each with its own Attachment object. getBytes() uses the platform default
			// charset.
			attachment1.setContent(FileUtils.file2String(new File(attachment1.getFileName())).getBytes());
			incident.getAttachments().add(attachment1);

			Attachment attachment2 = new Attachment();
			attachment2.setFileName("out.log");
			attachment2.setContent(FileUtils.file2String(new File(attachment2.getFileName())).getBytes());
			incident.getAttachments().add(attachment2);

			Attachment attachment3 = new Attachment();
			attachment3.setFileName("out.log");
			attachment3.setContent(FileUtils.file2String(new File(attachment3.getFileName())).getBytes());
			incident.getAttachments().add(attachment3);
		} catch (Exception e) {
			logger.error("createIncident error", e);
		}

		// Признак отправки инцидента в ЕСПП
		incident.setSendToESPP(true);
		// Дата создания
		calendar = new GregorianCalendar();
		calendar.setTime(new Date());
		// This calendar is reused for the deadline below. The create date is built from it before
		// it is moved forward.
		incident.setCreateDate(new XMLGregorianCalendarImpl(calendar));
		// Срок решения инцидента
		calendar.setTime(new Date());
		// The deadline is eight hours after a second reading of the clock, so it can differ
		// slightly from createDate plus eight hours.
		calendar.add(GregorianCalendar.HOUR_OF_DAY, 8);
		incident.setDeadline(new XMLGregorianCalendarImpl(calendar));

		IncidentManagerInternalCBIServiceClient incidentManagerClient = IncidentManagerInternalCBIServiceClient.getClient();
		String host = System.getProperty("host", "localhost");
		incidentManagerClient.setHost(host);
		incidentManagerClient.setPort(System.getProperty("port", "8080"));
		incidentManagerClient.setAlias(System.getProperty("alias", ""));

		// Only MalformedURLException is caught here. Any other exception from the service calls
		// leaves the method and ends main.
		try {
			OperationInternalStatus operationStatus = incidentManagerClient.createIncidentWithResponse(incident);//--@ FLAG: Данные по ИБ инциденту

			// The created prefix appears only when isIncidentCreated is true. The result
			// description is printed in either case.
			System.out.println((operationStatus.isIncidentCreated() ? "Инцидент создан успешно с номером ЕСПП " : "") + operationStatus.getOperationResultDescription());

			// This reads the incident back by the same fixed number that was just sent.
			IncidentCBI incidentCBI = incidentManagerClient.getIncident(incident.getNumber());
			System.out.println(incidentCBI.getNumber());
		} catch (MalformedURLException e) {
			logger.error("createIncident error", e);
		}
	}

	/**
	 * Выполнение метода IncidentManagerInternalCBIServiceClient.getModifiedIncidentIdList (Запрос списка номеров изменённых инцидентов)
	 */
	private static void getModifiedIncidentIdList() {
		try {
			IncidentManagerInternalCBIServiceClient incidentManagerClient = IncidentManagerInternalCBIServiceClient.getClient();
			String host = System.getProperty("host", "localhost");
			incidentManagerClient.setHost(host);
			incidentManagerClient.setPort(System.getProperty("port", "8080"));
			incidentManagerClient.setAlias(System.getProperty("alias", ""));
			// This requests modified incident numbers for subdivision code Р13. The list is
			// printed as returned.
			List<String> modifiedIncidentUibNumbers = incidentManagerClient.getModifiedIncidentIdList("Р13");//--@ FLAG: Код структурного подразделения
			System.out.println(modifiedIncidentUibNumbers);
		} catch (MalformedURLException e) {
			logger.error("getModifiedIncidentIdList error", e);
		}
	}

	/**
	 * Выполнение метода IncidentManagerInternalCBIServiceClient.refreshIncidentRules (Отправка правил возникновения ИБ инцидентов)
	 */
	private static void refreshIncidentRules() {
		//Создание экземпляра клиента для отправки правил возникновения ИБ инцидентов
		IncidentManagerInternalCBIServiceClient incidentManagerClient = IncidentManagerInternalCBIServiceClient.getClient();
		//Определение переменной для адреса сервера куда будут отправлены правила
		String host = System.getProperty("host", "localhost");
		//Определение адреса сервера
		incidentManagerClient.setHost(host);
		//Определение порта
		incidentManagerClient.setPort(System.getProperty("port", "8080"));
		//Определение псевдонима
		incidentManagerClient.setAlias(System.getProperty("alias", ""));
		//Создание экземпляра класса "Описание правила возникновения ИБ инцидента"
		IncidentRuleCBI incidentRule = new IncidentRuleCBI();

		//Добавляем номер
		incidentRule.setNumber("0011");
		//Добавляем имя
		incidentRule.setName("Тестовое правило");
		//Добавляем описание
		incidentRule.setDescription("Описание тестового правила");
		//Добавляем состояние
		incidentRule.setState("Активно");
		//Добавляем источник
		incidentRule.setSource("Kaspersky Anti-Virus (KAV)");
		//Добавляем набор данных
		incidentRule.setDataSet("События вирусной активности");
		//Добавляем номер родительского правила
		incidentRule.setParentNumber("0001");
		//Определение даты создания правила (сутки назад)
		GregorianCalendar gregorianCalendar = new GregorianCalendar();
		// Both statements on this line set the creation date one day back. The same calendar is
		// then shifted again for each later date, so the order of the adds matters. If now is
		// 10:00 on day D, created is 10:00 on D-1, updated is 10:00 on D (plus one day), and the
		// last event is 22:00 on D-1 (minus twelve hours). The last event therefore falls between
		// creation and update.
		gregorianCalendar.setTime(new Date());gregorianCalendar.add(GregorianCalendar.DAY_OF_YEAR, -1);
		//Добавляем дату создания правила
		incidentRule.setCreated(new XMLGregorianCalendarImpl(gregorianCalendar));
		//Добавляем имя создателя правила
		incidentRule.setCreatedBy("supervisor");
		//Определение даты обновления правила
		gregorianCalendar.add(GregorianCalendar.DAY_OF_YEAR, 1);
		//Добавляем дату обновления правила
		incidentRule.setUpdated(new XMLGregorianCalendarImpl(gregorianCalendar));
		//Добавляем имя обновившего правило
		incidentRule.setUpdatedBy("supervisor");
		//Определение даты последнего срабатывания правила
		gregorianCalendar.add(GregorianCalendar.HOUR_OF_DAY, -12);
		//Добавляем дату последнего срабатывания правила
		incidentRule.setLastEvent(new XMLGregorianCalendarImpl(gregorianCalendar));
		//Добавляем категорию
		incidentRule.setCategory("Вредоносное ПО");
		//Добавляем тип
		incidentRule.setType("Потенциальная опасность");
		//Добавляем уровень влияния
		incidentRule.setInfluence("Низкий");
		//Добавляем краткое описание
		incidentRule.setShortDescription("Вирусное заражение / рабочая станция / жесткий диск");
		//Добавляем флаг отправки ИБ инцидента в ЕСПП
		incidentRule.setIncidentSendToESPP(true);
		//Добавляем состояние инцидента
		incidentRule.setIncidentState("Новый");
		//Добавляем количество дней на решение ИБ инцидента
		incidentRule.setSolutionPeriodDay(1);
		//Добавляем количество часов на решение ИБ инцидента
		incidentRule.setSolutionPeriodHour(0);
		//Добавляем количество минут на решение ИБ инцидента
		incidentRule.setSolutionPeriodMinute(0);
		//Добавляем полное описание правила возникновения ИБ инцидента
		incidentRule.setFullDescription("Подробное описание тестового правила");

		//Создание списка с одним тестовым правилом
		List<IncidentRuleCBI> incidentRules = new ArrayList<IncidentRuleCBI>();
		//Добавление правила в список
		incidentRules.add(incidentRule);

		try {
			//Отправка списка правил и ожидание выполнения запроса
			OperationInternalStatus operationStatus = incidentManagerClient.refreshIncidentRules(incidentRules);
			// Result code 0 is read as success. Every other code is reported as a failure without
			// its description.
			System.out.println(operationStatus.getOperationResultCode() == OperationInternalStatus.OPERATION_RESULT_CODE_SUCCESS ? "правила обновлены" : "ошибка обновления правил");
		} catch (MalformedURLException e) {
			logger.error("refreshIncidentRules error", e);
		}
	}
}
