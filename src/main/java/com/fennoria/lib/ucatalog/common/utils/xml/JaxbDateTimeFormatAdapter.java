/*
 * Converts Date fields to and from text for JAXB, taking the format from
 * DateTimeUtils.dateTimeInputFormat() for both marshal and unmarshal so the two directions agree.
 */
package com.fennoria.lib.ucatalog.common.utils.xml;

import com.fennoria.lib.ucatalog.common.utils.DateTimeUtils;

import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class JaxbDateTimeFormatAdapter extends XmlAdapter<String, Date> {

	@Override
	public String marshal(Date v) throws Exception {
		// A null date is written as an empty string; on reading, only a null string maps back to
		// null.
		if (v == null) {
			return "";
		}
		return DateTimeUtils.dateTimeInputFormat().format(v);
	}

	@Override
	public Date unmarshal(String v) throws Exception {
		if (v == null) {
			return null;
		}
		return DateTimeUtils.dateTimeInputFormat().parse(v);
	}

}
