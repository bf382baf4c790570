/*
 * Keeps per-user mailbox rows in table mailmailbox, each linking a user to a mail message, and
 * builds JSON lists of messages from them. Each method opens its own database package from
 * Context.database, runs parameterised SQL on it and releases it with Delete, so no state is
 * shared between calls. FetchMail lists full bodies of every message in a language, while
 * FetchMailMessage lists summaries and body links for one user's non-deleted mailbox rows. Both
 * fall back to "EN" when a message has no row in the requested language. publishMail makes a
 * user's mailbox match a given list of message ids and then returns FetchMailMessage's result for
 * that user.
 */
package com.garvarex.cloud.portalmail;

import com.garvarex.cloud.Context;
import com.garvarex.tools.zDatabase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailMailBoxAPI 
{
	/**
	 * Inserts one mailbox row with read and delete stored as the given ints; when no write package
	 * can be created nothing is written and the caller is not told.
	 */
	public void CreateMail (long id_user, long id_mailmessage, int read, int delete)
	{
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage (zDatabase.ServerType.WRITE);
		if (dbpack != null) 
		{
			String sql = "";
			sql += "INSERT INTO mailmailbox (`id_user`, `id_mailmessage`, `read`, `delete`) ";
			sql += "   VALUES(?, ?, ?, ?) ";
			Context.database.Execute (dbpack, sql, id_user, id_mailmessage, read, delete);
			dbpack.Delete();
		}
	}
	
	/**
	 * Matches on message id plus user id, so every mailbox row for that pair is changed; returns
	 * Execute's result, or false when no package could be created.
	 */
	public boolean UpdateMail (long id_mailmessage, long id_user, boolean read, boolean delete)
	{
		boolean retval = false;
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage (zDatabase.ServerType.WRITE);
		if (dbpack != null) 
		{
			String sql = "";
			sql += "UPDATE mailmailbox SET `read` = ?, `delete` = ?  WHERE `id_mailmessage` = ? and id_user = ?";
			retval = Context.database.Execute (dbpack, sql, read, delete, id_mailmessage, id_user);
			dbpack.Delete();
		}
		return retval;
	}
	
	/**
	 * Only sets the delete flag and keeps the row; FetchMailMailBox filters on delete = false, so
	 * a flagged row drops out of FetchMailMessage results.
	 */
	public boolean deleteMail (long id_mailmessage, long id_user, boolean delete)
	{
		boolean retval = false;
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage (zDatabase.ServerType.WRITE);
		if (dbpack != null) 
		{
			String sql = "";
			sql += "UPDATE mailmailbox SET `delete` = ?  WHERE `id_mailmessage` = ? AND `id_user` = ?";
			retval = Context.database.Execute (dbpack, sql, delete, id_mailmessage, id_user);
			dbpack.Delete();
		}
		return retval;
	}
	
	/**
	 * Includes both offers and notifications.
	 */
	public JSONArray FetchMail(long id_user, String language)
	{
		return FetchMail(id_user, language, true, true);
	}
	
	@SuppressWarnings("null")
	public JSONArray FetchMail (long id_user, String language, boolean offers, boolean notifications)
	{
		JSONArray retArray = new JSONArray();
		JSONObject instance = null;
		
		Map<Long, Long> id_mailmessageinstanceMap = null;
		// Order matters: the id list (requested language plus EN extras) drives both the instance
		// lookup and the logic-block lookup.
		List<Long> id_mailmessageList = FetchMailMessageIds(language);
		id_mailmessageinstanceMap = FetchMailMessageInstanceIds(id_mailmessageList, language);
		Map<Long, String> logicblockMap = FetchLogicBlock(id_mailmessageList);
		
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage (zDatabase.ServerType.READ);
		if (dbpack != null) 
		{
			String sql = "SELECT body, subject, summary   FROM mailmessageinstance  WHERE id_mailmessageinstance = ?";
			
			// The map is a HashMap, so the order of the returned array follows hash order, not
			// message id order.
			for (Map.Entry<Long, Long> entry: id_mailmessageinstanceMap.entrySet()) 
			{
				// A message of a kind the caller left out (offers or notifications) is skipped
				String type = "";
				// The type must be read before the body query below, because both run on the same
				// package and each ExecuteQuery replaces dbpack.rs; with no type row, type stays
				// "" and the message is never skipped.
				Context.database.ExecuteQuery(dbpack, "SELECT type FROM mailmessagetype WHERE id_mailmessage = ?", entry.getKey());
				try
				{
					if (dbpack.rs.next()) type = dbpack.rs.getString("type");
				}
				catch (SQLException e)
				{
					e.printStackTrace();
				}
				if ((!offers && "offer".equalsIgnoreCase(type)) || (!notifications && "notification".equalsIgnoreCase(type))) continue;

				instance = new JSONObject();
				Context.database.ExecuteQuery(dbpack, sql, entry.getValue());

				try 
				{
					// Fields are put inside the loop, so an instance id with no
					// mailmessageinstance row adds nothing to the result.
					while (dbpack.rs.next ())
					{ 
						try 
						{
				    		instance.put("body", dbpack.rs.getString("body"));
				    		instance.put("subject", dbpack.rs.getString("subject"));
				    		instance.put("summary", dbpack.rs.getString("summary"));
				    		instance.put("id_mailmessage", entry.getKey());
				    		// logicblocks is added only for messages that had a mailcampaign row.
				    		if (logicblockMap.containsKey(entry.getKey())) 
				    		{
				    			instance.put("logicblocks", logicblockMap.get(entry.getKey()));
				    		}
						} 
						catch (JSONException e) 
						{
							e.printStackTrace();
						}
				    	retArray.put(instance);
				    }
				} 
				catch (SQLException e) 
				{
					e.printStackTrace();
				}
				
			}
			dbpack.Delete();
		}		
		return retArray;
	}
	
	/**
	 * Maps message id to the logicblocks text from mailcampaign, with one query per id; when
	 * several rows exist the last one read wins. An SQLException empties the map, but the loop
	 * goes on, so ids after the failure can still be added.
	 */
	private Map<Long, String> FetchLogicBlock(List<Long> id_mailmessageList) 
	{
		Map<Long, String> retList = new HashMap<Long, String>();
		
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage (zDatabase.ServerType.READ);
		if (dbpack != null) 
		{
			String sql = "SELECT logicblocks FROM mailcampaign WHERE id_mailmessage = ?";
			
			for (long tmp: id_mailmessageList) 
			{
				Context.database.ExecuteQuery(dbpack, sql, tmp);
				
				try 
				{
					while (dbpack.rs.next ()) // logicblocks
					{ 
						retList.put(tmp, dbpack.rs.getString("logicblocks"));
					}
				} 
				catch (SQLException e) 
				{
					e.printStackTrace();
					retList.clear();
				}
			}
			
			dbpack.Delete();
		}
		
		return retList;		
	}

	/**
	 * Reads id_user, uri, includeoffers and includenotifications from params, with both include
	 * flags defaulting to true. The result has one JSON object per non-deleted mailbox row of the
	 * user whose message has an instance in the language or in EN.
	 */
	public JSONArray FetchMailMessage(JSONObject params, String language) 
	{
		JSONArray retArray = new JSONArray();
		JSONObject instance = null;
				
		String uri = params.optString("uri");
		Map<Long, MailMailBox> mailBoxMap = FetchMailMailBox(params.optLong("id_user"));
				
		boolean includeoffers = params.optBoolean("includeoffers", true);
		boolean includenotifications = params.optBoolean("includenotifications", true);

		// Keys have the form "messageId-language", using the language actually matched; for
		// example message 42 with no "DE" row but an EN row gives key "42-EN".
		Map<String, Long> id_mailmessageinstanceMap = getMailMessageInstanceIds(mailBoxMap.keySet(), language);
		Map<Long, MailMessageInstance> mailInstanceMap = FetchMailMessageInstance(id_mailmessageinstanceMap.values());
		
	
		Iterator<Map.Entry<String, Long>> it = id_mailmessageinstanceMap.entrySet().iterator();
	    while (it.hasNext()) 
	    {
	        Map.Entry<String, Long> pairs = it.next();
	        MailMessageInstance mailInstance = null;
	        MailMailBox mailbox = null;
	        String temp = pairs.getKey();
	        // The key is split back into the message id and the matched language, so "42-EN" gives
	        // id 42 and language "EN".
	        String[] parts = temp.split("-");
	        long id = Long.parseLong(parts[0]);
	        String languageStr = parts[1];
	        if (mailBoxMap.containsKey(id))
	        {
	        	mailbox = mailBoxMap.get(id);
	        }
	        
	        // Rows whose type is neither offer nor notification are left out whatever the flags
	        // are.
	        if ((mailbox != null) && ((includeoffers && (mailbox.getType().equalsIgnoreCase("offer"))) || 
	        		(includenotifications && (mailbox.getType().equalsIgnoreCase("notification")))))
	        {
	        	mailInstance = mailInstanceMap.get(pairs.getValue());
	        	instance = new JSONObject();
				try 
				{
			    	instance.put("type", mailbox.getType());
			    	instance.put("language", languageStr);
			    	instance.put("read", mailbox.isRead());
			    	instance.put("receivetime", mailbox.getReceivetime());
			    	instance.put("id", mailbox.getId_mailmailbox());		    	

			    	// Without a loaded instance the entry is still added, but with no bodyURI,
			    	// subject or summary.
			    	if (mailInstance != null)
			    	{
			    		// The link calls back into Mail:GetBody with the mailbox row id and the
			    		// matched language, which getBody resolves; for uri "/api", row 7 and EN
			    		// this gives "/api?method=Mail:GetBody&id=7&language=EN".
			    		instance.put("bodyURI", uri + "?method=Mail:GetBody&id=" + mailbox.getId_mailmailbox() + "&language=" + languageStr);
			    		instance.put("subject", mailInstance.getSubject());
			    		instance.put("summary", mailInstance.getSummary());
			    	}		    
			    	retArray.put(instance);
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}		
	        }
	    }

		return retArray;
	}
	
	/**
	 * Runs one query per message id and takes the first row only, retrying with "EN" when the
	 * language has none; ids found in neither language are absent from the map.
	 */
	private Map<String, Long> getMailMessageInstanceIds(
			Set<Long> id_mailmessageSet, String language) 
	{
		Map<String, Long> id_mailmessageinstanceList = new HashMap<String, Long>();
		
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage (zDatabase.ServerType.READ);
		
		if (dbpack != null) 
		{
			String sql = "";
			sql+= "SELECT id_mailmessageinstance FROM mailmessage WHERE id_mailmessage = ? AND `language` = ?";
			
			for (Long id_mailmessage: id_mailmessageSet) 
			{
				Context.database.ExecuteQuery(dbpack, sql, id_mailmessage, language);
				
				try 
				{
					if (dbpack.rs.next ()) 
					{ 
						id_mailmessageinstanceList.put(id_mailmessage + "-" + language, dbpack.rs.getLong(1));
					}
					else
					{
						//language not found, try english instead
						Context.database.ExecuteQuery(dbpack, sql, id_mailmessage, "EN");
						if (dbpack.rs.next ())
						{ 
							id_mailmessageinstanceList.put(id_mailmessage + "-" + "EN", dbpack.rs.getLong(1));
						}						
					}
				} 
				catch (SQLException e) 
				{
					e.printStackTrace();
				}
			}
			dbpack.Delete();
		}
		return id_mailmessageinstanceList;
	}

	/**
	 * Loads subject, summary and body for each instance id, keyed by that id; ids with no row are
	 * simply absent.
	 */
	private Map<Long, MailMessageInstance> FetchMailMessageInstance(
			Collection<Long> collection) 
	{
		Map<Long, MailMessageInstance> id_mailmessageinstanceList = new HashMap<Long, MailMessageInstance>();
		
		MailMessageInstance instance = null;
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage (zDatabase.ServerType.READ);
		if (dbpack != null) 
		{
			String sql = "";
			sql+= "SELECT id_mailmessageinstance, `body`, `subject`, `summary` FROM mailmessageinstance WHERE id_mailmessageinstance = ?";

			for (Long id_mailmessageinstance: collection) 
			{
				Context.database.ExecuteQuery(dbpack, sql, id_mailmessageinstance);
				
				try 
				{
					while (dbpack.rs.next ()) 
					{ 
						instance = new MailMessageInstance();
						instance.setBody(dbpack.rs.getString("body"));
						instance.setSubject(dbpack.rs.getString("subject"));
						instance.setSummary(dbpack.rs.getString("summary"));
						id_mailmessageinstanceList.put(id_mailmessageinstance, instance);
					}
				} 
				catch (SQLException e) 
				{
					e.printStackTrace();
				}				
			}
			dbpack.Delete();
		}
		return id_mailmessageinstanceList;
	}
	
	/**
	 * The join with mailmessagetype leaves out mailbox rows whose message has no type row. Results
	 * are keyed by message id, so if a user has two rows for one message the later row replaces
	 * the earlier. receivetime holds UNIX_TIMESTAMP seconds as a string.
	 */
	private Map<Long, MailMailBox> FetchMailMailBox(long id_user)
	{
		Map<Long, MailMailBox> mainBoxMap = new HashMap<Long, MailMailBox>();
		MailMailBox inst = null;
		
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage (zDatabase.ServerType.READ);
		if (dbpack != null) 
		{
			String sql = "SELECT mailmailbox.id_mailmessage AS id_mailmessage, `read`,          UNIX_TIMESTAMP(receivetime) AS utime, id_mailmailbox, mailmessagetype.type AS type    FROM mailmailbox, mailmessagetype    WHERE mailmailbox.id_mailmessage = mailmessagetype.id_mailmessage AND      (id_user = ?) AND (`delete` = false) ";

			Context.database.ExecuteQuery(dbpack, sql, id_user);
			
			try 
			{
				while (dbpack.rs.next ()) 
				{
					inst = new MailMailBox();
					inst.setId_mailmessage(dbpack.rs.getLong("id_mailmessage"));
					inst.setRead(dbpack.rs.getBoolean("read"));
					inst.setReceivetime(dbpack.rs.getString("utime"));
					inst.setId_mailmailbox(dbpack.rs.getLong("id_mailmailbox"));
					inst.setType(dbpack.rs.getString("type"));
					mainBoxMap.put(dbpack.rs.getLong("id_mailmessage"), inst);
				}
			} 
			catch (SQLException e) 
			{
				e.printStackTrace();
			}
			dbpack.Delete();
		}
		return mainBoxMap;
	}
	
	/**
	 * When id_user > 0 the user's mailbox is synced with jArray: ids not yet present are inserted,
	 * and existing ids missing from jArray are deleted outright. For example, existing {1,2} and
	 * jArray [2,3] insert 3, delete 1 and keep 2. Otherwise only the fetch runs.
	 */
	public JSONArray publishMail(JSONArray jArray, JSONObject params) 
	{
		JSONArray retVal = new JSONArray();
		
		long id_user = params.optLong("id_user");
		String language = params.optString("language");
		
		if (id_user > 0)
		{
			// The snapshot is taken before any insert and is not updated afterwards, so an id that
			// appears twice in jArray is inserted twice. It also includes rows flagged as deleted,
			// so such messages are neither re-inserted nor shown again.
			List<Long> existingMessagesArray = getExistingMessages(params.optLong("id_user"));
			
			for (int i = 0; i < jArray.length(); i++)
			{
				try 
				{
					JSONObject jsonObject = jArray.getJSONObject(i);
					long id_message = jsonObject.optLong("id_mailmessage");
					
					if (!existingMessagesArray.contains(id_message))
					{
						// A separate write package is created and released for each inserted row.
						zDatabase.DatabasePackage dbpack = Context.database.CreatePackage (zDatabase.ServerType.WRITE);
						if (dbpack != null) 
						{
							String sql = "";
							sql += "INSERT INTO mailmailbox (`id_user`, `read`, `delete`, `receivetime`, `id_mailmessage`) ";
							sql += "   VALUES(?, ?, ?, NOW(), ?) ";
							Context.database.Execute (dbpack, sql, id_user, false, false, id_message);
							dbpack.Delete();
						}
					}
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
		
		
			for (Long temp: existingMessagesArray)
			{
				boolean found = false;
				// The inner search stops at the first match; the cost is existing rows times array
				// length.
				for (int i = 0; i < jArray.length() && !found; i++)
				{
					try 
					{
						JSONObject jsonObject = jArray.getJSONObject(i);
						if (jsonObject.optLong("id_mailmessage") == temp)
						{
							found = true;
						}								
					} 
					catch (JSONException e) 
					{
						e.printStackTrace();
					}							
				}
				
				if (!found)
				{
					//Message is no longer in the published list, remove it from the user's mailbox
					zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.WRITE);
					if (dbpack != null)
					{
						String sql = "";
						sql += "DELETE FROM mailmailbox ";
						sql += " WHERE id_mailmessage = ? AND id_user = ?";
						Context.database.Execute(dbpack, sql, temp, id_user);						
						dbpack.Delete();
					}
				}				
			}
		}
		// Runs whether or not id_user was valid, using the same params, so its uri and include
		// flags also apply to this result.
		retVal = FetchMailMessage(params, language);
		return retVal;
	}
	
	/**
	 * Returns message ids of all the user's rows, including those flagged as deleted. An
	 * SQLException empties the list, which makes publishMail treat every jArray id as new.
	 */
	private	List<Long> getExistingMessages(long id_user) 
	{
		List<Long> retList = new LinkedList<Long>();
		
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage (zDatabase.ServerType.READ);
		if (dbpack != null) 
		{
			String sql = "SELECT id_mailmessage FROM mailmailbox WHERE id_user = ?";
			
			Context.database.ExecuteQuery(dbpack, sql, id_user);
			
			try 
			{
				while (dbpack.rs.next ()) // id_mailmessage
				{ 
					retList.add(dbpack.rs.getLong("id_mailmessage"));
				}
			} 
			catch (SQLException e) 
			{
				e.printStackTrace();
				retList.clear();
			}
			
			dbpack.Delete();
		}
		
		return retList;		
	}

	/**
	 * Addressed by mailbox row id and user id together, so a row belonging to another user is not
	 * changed; returns Execute's result, or false without a package.
	 */
	public boolean setReadMail(long id, long id_user, boolean value)
	{
		boolean retval = false;
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage (zDatabase.ServerType.WRITE);
		if (dbpack != null) 
		{
			String sql = "";
			sql +=  "UPDATE mailmailbox SET `read` = ?  WHERE `id_mailmailbox` = ? AND `id_user` = ?";
			retval = Context.database.Execute (dbpack, sql, value, id, id_user);
			dbpack.Delete();
		}
		return retval;
	}	
	
	/**
	 * Same matching as setReadMail, but sets the delete flag.
	 */
	public boolean setDeleteMail(long id, long id_user, boolean value)
	{
		boolean retval = false;
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage (zDatabase.ServerType.WRITE);
		if (dbpack != null) 
		{
			String sql = "";
			sql +=  "UPDATE mailmailbox SET `delete` = ?  WHERE `id_mailmailbox` = ? AND `id_user` = ?";
			retval = Context.database.Execute (dbpack, sql, value, id, id_user);
			dbpack.Delete();
		}
		return retval;
	}

	/**
	 * Collects message ids in the requested language first, then appends EN ids not already
	 * present. For example DE {1,2} and EN {2,3} give [1,2,3]. When language is "EN" the second
	 * pass adds nothing.
	 */
	public List<Long> FetchMailMessageIds(String language)
	{
		List<Long> id_mailmessageList = new ArrayList<Long>();
		
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage (zDatabase.ServerType.READ);
		
		if (dbpack != null) 
		{
			String sql = "";
			sql+= "SELECT `id_mailmessage` FROM mailmessage WHERE `language` = ?";
			
			Context.database.ExecuteQuery(dbpack, sql, language);
			try 
			{
				while (dbpack.rs.next ()) 
				{ 
					id_mailmessageList.add(dbpack.rs.getLong(1));
				}
				
				// Safe to re-run on the same package only because the first result set has been
				// fully read.
				Context.database.ExecuteQuery(dbpack, sql, "EN");
				while (dbpack.rs.next ()) 
				{ 
					if (!id_mailmessageList.contains(dbpack.rs.getLong(1)))
					{
						id_mailmessageList.add(dbpack.rs.getLong(1));
					}
				}				
			} 
			catch (SQLException e) 
			{
				e.printStackTrace();
			}
			
			dbpack.Delete();
		}
		return id_mailmessageList;
	}
	
	
	/**
	 * Same lookup and EN fallback as getMailMessageInstanceIds, but keyed by message id alone,
	 * without recording which language matched.
	 */
	public Map<Long, Long> FetchMailMessageInstanceIds(
			List<Long> id_mailmessageList, String language) 
	{
		Map<Long, Long> id_mailmessageinstanceList = new HashMap<Long, Long>();
		
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage (zDatabase.ServerType.READ);
		
		if (dbpack != null) 
		{
			String sql = "";
			sql+= "SELECT id_mailmessageinstance FROM mailmessage WHERE id_mailmessage = ? and `language` = ?";
			
			for (Long id_mailmessage: id_mailmessageList) 
			{
				Context.database.ExecuteQuery(dbpack, sql, id_mailmessage, language);
				
				try 
				{
					if (dbpack.rs.next ()) 
					{ 
						id_mailmessageinstanceList.put(id_mailmessage, dbpack.rs.getLong(1));
					}
					else
					{
						//Language not found, take english
						Context.database.ExecuteQuery(dbpack, sql, id_mailmessage, "EN");
						if (dbpack.rs.next ())
						{ 
							id_mailmessageinstanceList.put(id_mailmessage, dbpack.rs.getLong(1));
						}
					}
				} 
				catch (SQLException e) 
				{
					e.printStackTrace();
				}
			}
			dbpack.Delete();
		}	
		return id_mailmessageinstanceList;
	}

	/**
	 * Always returns an ExpireLicenseLogicBlock, whatever the row holds. With no matching row,
	 * name and check keep their initial values; with several rows, the last one wins.
	 */
	public MailLogicBlock getLogicBlock(long id_logicblock) 
	{
		MailLogicBlock retObj = new ExpireLicenseLogicBlock();
		
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage (zDatabase.ServerType.READ);
		if (dbpack != null) 
		{
			String sql = "SELECT `name`, `check` ";
			sql += "FROM maillogicblock WHERE id_logicblock = ?";
			Context.database.ExecuteQuery(dbpack, sql, id_logicblock);
			
			try 
			{
				while (dbpack.rs.next()) 
				{
					retObj.name = dbpack.rs.getString("name");
					retObj.check = dbpack.rs.getBoolean("check");
				}
			} 
			catch (SQLException e) 
			{
				e.printStackTrace();
			}
			
			dbpack.Delete();
		}		
		return retObj;
	}

	/**
	 * Has no EN fallback, so the language must match a mailmessage row for the box's message;
	 * otherwise, or when no package is available, "" is returned.
	 */
	public String getBody(Long id_mailmailbox, String language) 
	{
		String retVal ="";
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage (zDatabase.ServerType.READ);
		if (dbpack != null) 
		{
			String sql = "";
			sql +=  "SELECT mailmessageinstance.body AS body    FROM mailmailbox, mailmessage, mailmessageinstance  WHERE (mailmailbox.id_mailmailbox = ?) AND (mailmessage.language=?)      AND (mailmailbox.id_mailmessage = mailmessage.id_mailmessage)      AND (mailmessageinstance.id_mailmessageinstance = mailmessage.id_mailmessageinstance) ";
			Context.database.ExecuteQuery(dbpack, sql, id_mailmailbox, language);
			try
			{
				if (dbpack.rs.next())
				{
					retVal = dbpack.rs.getString("body");
				}
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
			dbpack.Delete();
		}
		return retVal;
	}

}
