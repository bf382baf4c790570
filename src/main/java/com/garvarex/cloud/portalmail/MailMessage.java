/*
 * Holds one mail message's id, language, sent and read counts, and a list of its instances, using
 * plain getters and setters.
 */
package com.garvarex.cloud.portalmail;

import java.util.ArrayList;
import java.util.List;

public class MailMessage 
{
	int mailMessageId;
	String language;
	int sentCount;
	int readCount; 
	List<MailMessageInstance> mailMessageInstances = new ArrayList<MailMessageInstance>();
	
	public int getMailMessageId() {
		return mailMessageId;
	}
	public void setMailMessageId(int mailMessageId) {
		this.mailMessageId = mailMessageId;
	}
	public String getLanguage() {
		return language;
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	public int getSentCount() {
		return sentCount;
	}
	public void setSentCount(int sentCount) {
		this.sentCount = sentCount;
	}
	public int getReadCount() {
		return readCount;
	}
	public void setReadCount(int readCount) {
		this.readCount = readCount;
	}
	public void addMailMessageIntance(MailMessageInstance messageInstance) 
	{
		mailMessageInstances.add(messageInstance);
		
	}
	
	/**
	 * Returns the internal list itself, so changes made by the caller show up in this object.
	 */
	public List<MailMessageInstance> getMessageInstances()
	{
		return mailMessageInstances;
	}

}
