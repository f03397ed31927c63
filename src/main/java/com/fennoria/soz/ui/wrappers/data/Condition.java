/*
 * Evaluates the named conditions found among a menu item's additions and sorts each name into a
 * set of names that held or a set that failed. A record passes when the addition list holds no
 * Condition at all, or when no name failed and at least one held. The list overload needs a
 * non-empty list in which every record passes. Conditions that share a name are combined according
 * to their aggregation type.
 */
package com.fennoria.soz.ui.wrappers.data;

import com.fennoria.lib.ucatalog.common.utils.ExpressionProcessor;
import com.fennoria.soz.ui.Constants;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Condition implements IMenuItemAddition {
	// Util
	public static boolean checkConditions(List<Object> datas, List<IMenuItemAddition> menuItemAdditions) {
		if (datas != null && !datas.isEmpty()) {
			for (Object data: datas) {
				if (!checkConditions(data, menuItemAdditions)) {
					return false;
				}
			} // for (Object data: datas)
			return true;
		}
		return false;
	}
	
	public static boolean checkConditions(Object data, List<IMenuItemAddition> menuItemAdditions) {
		Condition condition;
		Set<String> trueConditionNames = new HashSet<String>();
		Set<String> falseConditionNames = new HashSet<String>();
		boolean conditionExist = false;
		for (IMenuItemAddition menuItemAddition: menuItemAdditions) {
			condition = null;
			if (menuItemAddition instanceof Condition) {
				condition = (Condition) menuItemAddition;
				conditionExist = true;
				// Once a name has held, later OR conditions with that name are skipped. Example:
				// two OR conditions named a, where the first fails and the second holds, move a
				// from the failed set to the held set, so the record passes. Without OR the
				// earlier failure of a stays and the record fails.
				if (trueConditionNames.contains(condition.getName()) && condition.getAggregationType() == Constants.MENU_CONDITION_AGGREGATION_TYPE_OR) {
					continue;
				}

				// Значение из поля
				// (not read: nothing in this tree calls checkConditions, so the type of data is unknown)
				String valueStr = "";

				// Значение из условия
				String valueNameStr = condition.getValue();
				// A condition value written as an expression is resolved through
				// ExpressionProcessor before the comparison.
				if (ExpressionProcessor.isExpression(valueNameStr)) {
					valueNameStr = ExpressionProcessor.getExpressionValue(valueNameStr);
				}
				if (valueNameStr == null) {
					valueNameStr = "";
				}
				// A compare operation other than EQUAL or NOTEQUAL puts the name into the failed
				// set, whichever branch runs.
				if (valueStr.equals(valueNameStr)) {
					if (condition.getCompareOperation() == Constants.MENU_CONDITION_COMPAREOPERATION_EQUAL) {
						trueConditionNames.add(condition.getName());
						if (condition.getAggregationType() == Constants.MENU_CONDITION_AGGREGATION_TYPE_OR) {
							// TODO может попросту удалить?
							falseConditionNames.remove(condition.getName());
						}
					} else {
						falseConditionNames.add(condition.getName());
					}
				} else {
					if (condition.getCompareOperation() == Constants.MENU_CONDITION_COMPAREOPERATION_NOTEQUAL) {
						trueConditionNames.add(condition.getName());
						if (condition.getAggregationType() == Constants.MENU_CONDITION_AGGREGATION_TYPE_OR) {
							// TODO может попросту удалить?
							falseConditionNames.remove(condition.getName());
						}
					} else {
						falseConditionNames.add(condition.getName());
					}
				}
			} // if (menuItemAddition instanceof Condition)
		} // for (IMenuItemAddition menuItemAddition: menuItemAdditions)
		if ((!conditionExist || (falseConditionNames.size() == 0 && trueConditionNames.size() > 0)) || !conditionExist) {
			return true;
		}
		return false;
	}
	
	
	// Fields
	private String name;
	private String value;
	
	/**
	 * Both stay at 0 unless their setters are called, because the constructor sets only name and
	 * value.
	 */
	private int compareOperation;
	private int aggregationType;

	// Constructor
	public Condition(String name, String value) {
		this.name = name;
		this.value = value;
	}
	
	// Getters and setters
	public String getName() {
		return name;
	}
	public String getValue() {
		return value;
	}
	public String stringValue(){
		return toString();
	}
	public int getCompareOperation() {
		return compareOperation;
	}
	public void setCompareOperation(int compareOperation) {
		this.compareOperation = compareOperation;
	}
	public int getAggregationType() {
		return aggregationType;
	}
	public void setAggregationType(int aggregationType) {
		this.aggregationType = aggregationType;
	}
	
	@Override
	public String toString() {
		return "name: " + name + ", value: " + value + ", compareOperation: " + compareOperation + 
				", aggregationType: " + aggregationType;
	}
}
