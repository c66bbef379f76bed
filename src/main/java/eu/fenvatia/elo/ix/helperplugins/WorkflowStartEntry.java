/*
 * Holds one workflow start rule: a mask name, a condition, and expressions for the instance and
 * template names. Each is evaluated against an ExpressionDictionary by a fresh ExpressionParser on
 * every call. Evaluation failures never escape; they yield null, so null means the expression
 * could not be evaluated.
 */
package eu.fenvatia.elo.ix.helperplugins;

import eu.fenvatia.parsers.ExpressionDictionary;
import eu.fenvatia.parsers.ExpressionParser;
import eu.fenvatia.parsers.ExpressionUtils;

public class WorkflowStartEntry {

	private String maskName;
	private String condition;
	private String instanceName;
	private String templateName;

	/**
	 * Defaults to true when it is not set.
	 */
	private boolean onlyNewEntries = true;

	public String getMaskName() {
		return maskName;
	}

	public void setMaskName(String maskName) {
		this.maskName = maskName;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getInstanceName() {
		return instanceName;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	public boolean isOnlyNewEntries() {
		return onlyNewEntries;
	}

	public void setOnlyNewEntries(boolean onlyNewEntries) {
		this.onlyNewEntries = onlyNewEntries;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	/**
	 * Evaluates instanceName against dic each time it is called; nothing is cached, so changes to
	 * dic show on the next call.
	 */
	public String compileInstanceName(ExpressionDictionary dic) {
		String ret = null;
		try {
			ExpressionParser parser = new ExpressionParser();
			ret = ExpressionUtils.convertToString(parser.eval(this.getInstanceName(), dic));
		} catch (Exception e) {
			// Ignore for now and return null 
		}
		return ret;
	}

	/**
	 * Same evaluation as compileInstanceName, applied to templateName.
	 */
	public String compileTemplateName(ExpressionDictionary dic) {
		String ret = null;
		try {
			ExpressionParser parser = new ExpressionParser();
			ret = ExpressionUtils.convertToString(parser.eval(this.getTemplateName(), dic));
		} catch (Exception e) {
			// Ignore for now and return null 
		}
		return ret;
	}


	/**
	 * Returns a Boolean rather than a boolean, so a failed evaluation (null) stays distinct from a
	 * condition that evaluated to false.
	 */
	public Boolean isConditionMet(ExpressionDictionary dic) {

		Boolean ret = null;
		
		try {
			ExpressionParser parser = new ExpressionParser();
			ret = ExpressionUtils.convertToBool(parser.eval(this.getCondition(), dic));
		} catch (Exception e) {
			// Ignore for now and return null 
		}
		return ret;
	}

		
}
