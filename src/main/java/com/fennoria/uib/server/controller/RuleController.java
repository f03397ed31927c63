package com.fennoria.uib.server.controller;

import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.data.SearchCriteriaProperties;
import com.fennoria.lib.ucatalog.common.data.ValueTextSearchCriteriaProperty;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibRule;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ADataController;
import com.fennoria.soz.server.controller.data.SOZSessionData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Rule controller object
 */
public class RuleController extends ADataController {

	/**
	 * Null or empty results are returned unchanged. Otherwise related objects are loaded and each
	 * rule is flagged out of date.
	 */
	public List<UcObject> getRules(List<String> objectIds) throws SOZException {
		List<UcObject> rules = super.getObjectsByIds(objectIds);
		if (rules != null && !rules.isEmpty()) {
			//Подгрузка связанных объектов для найденных правил
			rules = super.loadRelatedObjects(rules);
			//Определение просроченных правил
			Date now = new Date();
			// All rules share one "now". A rule with an empty dateto is never flagged; one whose
			// dateto falls before now is.
			for (UibRule rule : BusinessDataHandler.<UibRule>convert2ObjectList(rules, UibRule.class))
				rule.getIsOutOfDate().setValue(!rule.getDateto().isEmpty() && rule.getDateto().getValue().before(now));
		}
		return rules;
	}

	/**
	 * Поиск id правил по критериям.
	 * 
	 * @param criteriaRule  Объект-значение для поиска правил
	 * @param sortFieldName Наименование типа параметра для сортировки результата
	 * @param sortAscending Признак "направление сортировки по возрастанию" результата поиска правил. 
	 *                      Значение {@code true} указывает на сортировку по возрастанию, значение 
	 *                      {@code false} - по убыванию.
	 * 
	 * @return              Список идентификаторов объектов "правило".
	 * 
	 * @throws  SOZException                 В случае возникновения прочих ошибок.
	 */
	public List<String> searchRuleIds(UibRule criteriaRule, 
            String sortFieldName, boolean sortAscending) throws SOZException {

		try {
			SearchCriteriaProperties searchCriteriaProperties = new SearchCriteriaProperties();
			searchCriteriaProperties.setLoadObjects(false);
			// The search always carries a case-insensitive criterion on the rule name.
			ValueTextSearchCriteriaProperty nameSearchCriteriaProperty = new ValueTextSearchCriteriaProperty();
			nameSearchCriteriaProperty.setValueTypeId(criteriaRule.getName().getValueTypeId());
			nameSearchCriteriaProperty.setIgnoreCase(true);
			searchCriteriaProperties.addProperty(nameSearchCriteriaProperty);

			// Only null skips sorting here; an empty name is still looked up as a value type.
			String sortValueTypeId = sortFieldName != null ? 
					((UcValueComposition)criteriaRule.getValue())
					 .getValueByValueTypeName(sortFieldName).getValueTypeId() : null;

			List<UcObject> rules = getObjectManager().searchObjects(criteriaRule, sortValueTypeId, 
					                                                sortAscending, searchCriteriaProperties);
			List<String> rulesIds = new ArrayList<String>();
			if (rules != null && !rules.isEmpty()) {
				for (UcObject rule : rules)
					rulesIds.add(rule.getId());
			}

			return rulesIds;

		} catch (UCatalogException ucexc) {
			// Only catalogue errors are wrapped, as 10020; runtime exceptions propagate unchanged.
			throw new SOZException(Constants.ERROR_SYSTEM, ucexc);
		}
	}

	/**
	 * Сохранение правила в репозитории.
	 * 
	 * @param sessionData  Данные сессии пользователя. 
	 * @param rule                       Сохраняемое правило.
	 * 
	 * @return                            Сохранённое правило.
	 * 
	 * @throws  SOZException             В случае возникновения прочих ошибок.
	 */
	public UibRule saveRule(SOZSessionData sessionData, UibRule rule) throws SOZException {
		// Nothing is saved if any field fails validation; the error 10050 lists the invalid field
		// names.
		Map<String, Integer> invalidFields = BusinessDataHandler.validateValue(rule.getValue());
		if (invalidFields.size() > 0)
            throw new SOZException(Constants.ERROR_VALIDATION, "Ошибка ввода " + invalidFields.keySet(), true);
		return (UibRule)super.saveUcObject(sessionData, rule);
	}

	/**
	 * @inheritedDoc
	 */
	protected String getClassName() {
		return "Class_Rule";
	}
}
