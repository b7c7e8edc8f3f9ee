package com.rallenex.Moonlight.Core;

/**
 * Holds a template text with integer language and type codes. Values are stored as given, without
 * checks.
 */
public class MessageTemplate {

	private int Language;
	private int TemplateType;
	private String Template;

	/**
	 * Fields start as 0, null and 0 until the setters are called.
	 */
	public MessageTemplate() {
		// If using this constructor, you must use setters
	}

	/**
	 * Parameter order is language, template, type, which differs from the field order.
	 */
	public MessageTemplate(int language, String template, int templateType) {
		super();
		Language = language;
		Template = template;
		TemplateType = templateType;
	}

	/**
	 * @return the language
	 */
	public int getLanguage() {
		return Language;
	}

	/**
	 * @param Language
	 *            the Language to set
	 */
	public void setLanguage(int Language) {
		this.Language = Language;
	}

	/**
	 * @return the template
	 */
	public String getTemplate() {
		return Template;
	}

	/**
	 * @param Template
	 *            the template to set
	 */
	public void setTemplate(String Template) {
		this.Template = Template;
	}

	/**
	 * @return the templateType
	 */
	public int getTemplateType() {
		return TemplateType;
	}

	/**
	 * @param TemplateType
	 *            the templateType to set
	 */
	public void setTemplateType(int TemplateType) {
		this.TemplateType = TemplateType;
	}
}
