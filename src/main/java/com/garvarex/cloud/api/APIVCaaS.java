/*
 * Serves three read-only API calls. Each builds one JSON answer from the vcaas_providers,
 * vcaas_images, vcaas_calendarparsing and vcaas_calendarpatterns tables: a providers object keyed
 * by provider id, plus a calendarParsingRules array. GetProvider looks up the single id in the
 * params. GetAll takes its ids from VCaaS_GetGlobalProviders, and Get takes them from
 * VCaaS_GetProviders with an identifier; both then run the same per-provider queries in a loop.
 * Each call opens one READ database package, runs its queries on it in sequence, reads dbpack.rs
 * straight after each query, and deletes the package before filling the Result with either the
 * answer or the string "Error".
 */
package com.garvarex.cloud.api;

import com.garvarex.cloud.Context;
import com.garvarex.tools.zDatabase;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIVCaaS {

	/**
	 * Looks up one provider named by the "provider" param, so the answer has at most one key under
	 * providers and at most one element in calendarParsingRules.
	 */
	public static class GetProvider implements zAPIFunction
	{

		@Override
		public Result Execute(JSONObject params)
		{
		
			Result retval = new Result();
			
			// valid is cleared by an empty provider param, a missing vcaas_providers row or an
			// SQLException, and then decides between setting result and setting error.
			boolean valid = true;
			
			JSONObject answer = new JSONObject();
			JSONObject jproviders = new JSONObject();
			JSONArray jcalendar = new JSONArray();
				
			// These defaults reach the answer when a query finds no row: empty strings for text,
			// and no entry in jcalendar when there is no parsing row.
			String provider="";
			String name = "";
			String description = "";
			String type = "";
			String calendartypeicon = "";
			String defaultimage = "";
			JSONArray jcontactimages = null;
			JSONObject jparsingrule = null;
			
			try
			{
				// optString returns "" both when the key is absent and when it holds an empty
				// string, so both cases end in "Error" without touching the database.
				provider = params.optString("provider", "");
				if (provider.isEmpty()) valid=false;
				
				if (valid)
				{
					// One READ package carries every query below. A null package skips the
					// queries, leaves valid true, and the answer is built from the empty defaults.
					zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
					if (dbpack!=null)
					{
						String sql = "";
						try
						{
							//*************************************************************
							//Generates the providers JSON
							//*************************************************************

							//vcaas_providers
							sql = "SELECT id_provider, name, description, type FROM vcaas_providers WHERE id_provider=?";
							Context.database.ExecuteQuery(dbpack, sql, provider);
							// Only the first matching row is read. No row marks the call invalid,
							// yet the image and parsing queries below still run before the check
							// that follows Delete.
							if (dbpack.rs.next())
							{
								name = dbpack.rs.getString("name");
								description = dbpack.rs.getString("description");
								type = dbpack.rs.getString("type");								
							}
							else
							{
								valid = false;
							}
							
							//vcaas_images (1)
							sql = "SELECT url FROM vcaas_images WHERE id_provider=? AND id_image=?";
							// Images are told apart by id_image: calendarTypeIcon and defaultImage
							// take the url of the first row only, while contactImages below
							// collects every row.
							Context.database.ExecuteQuery(dbpack, sql, provider, "calendarTypeIcon");
							if (dbpack.rs.next())
							{
								calendartypeicon = dbpack.rs.getString("url");
							}

							//vcaas_images (2)
							sql = "SELECT url FROM vcaas_images WHERE id_provider=? AND id_image=?";
							Context.database.ExecuteQuery(dbpack, sql, provider, "defaultImage");
							if (dbpack.rs.next())
							{
								defaultimage = dbpack.rs.getString("url");
							}

							//vcaas_images (3)
							jcontactimages = new JSONArray();						
							// Each contactImages row becomes {"image": url, "name": name}, in the
							// order the rows come back; with no rows the array stays empty.
							sql = "SELECT url, name FROM vcaas_images WHERE id_provider=? AND id_image=?";
							Context.database.ExecuteQuery(dbpack, sql, provider, "contactImages");
							while (dbpack.rs.next())
							{
								String imageurl = dbpack.rs.getString("url");
								String imagename = dbpack.rs.getString("name");
								JSONObject image = new JSONObject();
								image.put("image", imageurl);
								image.put("name", imagename);
								jcontactimages.put(image);
							}

							//*************************************************************
							//Generates the calendar parsing rules JSON
							//*************************************************************

							
							//vcaas_calendarparsing
							sql = "SELECT name, uripattern, type, initialmatch FROM vcaas_calendarparsing WHERE id_provider=?";
							Context.database.ExecuteQuery(dbpack, sql, provider);
							// Only the first parsing row for the provider is used, so a provider
							// has at most one rule object. Without a row, neither the rule nor its
							// field patterns are produced.
							if (dbpack.rs.next())
							{									
								jparsingrule = new JSONObject();

								jparsingrule.put("provider", provider);
								jparsingrule.put("name", dbpack.rs.getString("name"));
								jparsingrule.put("initialMatch", dbpack.rs.getString("initialmatch"));
								jparsingrule.put("type", dbpack.rs.getString("type"));
								jparsingrule.put("URIPattern", dbpack.rs.getString("uripattern"));	
								

								//calendarfields
								JSONArray jfields = new JSONArray();
								sql = "SELECT name, field, rule, type FROM vcaas_calendarpatterns WHERE id_provider=?";
								// Field patterns are filtered by provider alone, and each row
								// becomes {field, rule, type}. This query replaces the rows in
								// dbpack.rs, so it has to stay after the parsing row's columns are
								// copied into jparsingrule above.
								Context.database.ExecuteQuery(dbpack, sql, provider);

								while (dbpack.rs.next())
								{
									String field = dbpack.rs.getString("field");
									String rule = dbpack.rs.getString("rule");
									String ftype = dbpack.rs.getString("type");
									
									JSONObject fieldpattern = new JSONObject();
									
									fieldpattern.put("field", field);
									fieldpattern.put("rule", rule);
									fieldpattern.put("type", ftype);
			
									jfields.put(fieldpattern);
								}
								jparsingrule.put("fieldPatterns", jfields);	
								
								jcalendar.put(jparsingrule);
							}
						}
						catch (SQLException e) 
						{
							valid = false;
						}
						// The package is deleted on both the success path and the SQLException
						// path, before valid is checked.
						dbpack.Delete();
					}
					
					// Returning here leaves result null, so the caller sees only the error.
					if (!valid)
					{
						retval.error = "Error";
						return retval;
					}
					// The provider object is stored under its own id and repeats that id in "id".
					// Filling it after the put works because jproviders holds the same object.
					JSONObject jprovider = new JSONObject();
					jproviders.put(provider, jprovider);
													
					jprovider.put("id", provider);
					jprovider.put("Name", name);
					jprovider.put("Description", description);
					jprovider.put("type", type);
					jprovider.put("calendarTypeIcon", calendartypeicon);
					jprovider.put("defaultImage", defaultimage);
					jprovider.put("contactImages", jcontactimages);
					
					// For provider "p1" with one rule the answer reads
					// {"providers":{"p1":{"id":"p1",...}},"calendarParsingRules":[{"provider":"p1",...,"fieldPatterns":[...]}]}.
					answer.put("providers", jproviders);
					answer.put("calendarParsingRules", jcalendar);					
					
					retval.result = answer;					
				}
				else
				{
					retval.error = "Error";
				}
			} 
			catch (JSONException e)
			{
			}//end try		
			
			// A JSONException from any put is caught above, and the Result goes back as far as it
			// was filled, possibly with neither result nor error set.
			return retval;		
		}		
	}//end class	
	

	
	
	/**
	 * Builds the same answer shape as GetProvider for every id returned by
	 * VCaaS_GetGlobalProviders, and reads nothing from params.
	 */
	public static class GetAll implements zAPIFunction
	{

		@Override
		public Result Execute(JSONObject params)
		{
		
			Result retval = new Result();
			
			boolean valid = true;
			// The HashSet drops duplicate ids from the procedure output, and its iteration order,
			// not the procedure's row order, decides the order of calendarParsingRules.
			Set<String> set_providers = new HashSet<String>();
			JSONObject answer = new JSONObject();
			JSONObject jproviders = new JSONObject();
			JSONArray jcalendar = new JSONArray();
				
			try
			{
				
				if (valid)
				{
					zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
					if (dbpack!=null)
					{
						String sql = "";
						try
						{
							//get global providers
							sql = "CALL VCaaS_GetGlobalProviders(); ";
							// The procedure rows are fully read into set_providers before the loop
							// starts, because each per-provider query below replaces dbpack.rs.
							Context.database.ExecuteQuery(dbpack, sql);													
							while (dbpack.rs.next())
							{								
								set_providers.add(dbpack.rs.getString("id_provider"));
							}
							
							for (String provider : set_providers)
							{
								//Initializes provider fields 
								String pname="";
								String pdescription="";
								String ptype="";								
								String calendartypeicon = "";
								String defaultimage = "";
								JSONArray jcontactimages = null;
								JSONObject jparsingrule = null;
								
								//*************************************************************
								//Generates the providers JSON
								//*************************************************************

								//vcaas_providers
								sql = "SELECT id_provider, name, description, type FROM vcaas_providers WHERE id_provider=?";
								Context.database.ExecuteQuery(dbpack, sql, provider);
								// Unlike GetProvider, a missing row is not an error here and the
								// entry keeps empty strings; with several rows, the last one read
								// wins.
								while (dbpack.rs.next())
								{
									pname = dbpack.rs.getString("name");
									pdescription = dbpack.rs.getString("description");
									ptype = dbpack.rs.getString("type");								
								}
								
								//vcaas_images (1)
								sql = "SELECT url FROM vcaas_images WHERE id_provider=? AND id_image=?";
								Context.database.ExecuteQuery(dbpack, sql, provider, "calendarTypeIcon");
								if (dbpack.rs.next())
								{
									calendartypeicon = dbpack.rs.getString("url");
								}

								//vcaas_images (2)
								sql = "SELECT url FROM vcaas_images WHERE id_provider=? AND id_image=?";
								Context.database.ExecuteQuery(dbpack, sql, provider, "defaultImage");
								if (dbpack.rs.next())
								{
									defaultimage = dbpack.rs.getString("url");
								}

								//vcaas_images (3)
								jcontactimages = new JSONArray();						
								sql = "SELECT url, name FROM vcaas_images WHERE id_provider=? AND id_image=?";
								Context.database.ExecuteQuery(dbpack, sql, provider, "contactImages");
								while (dbpack.rs.next())
								{
									String imageurl = dbpack.rs.getString("url");
									String imagename = dbpack.rs.getString("name");
									JSONObject image = new JSONObject();
									image.put("image", imageurl);
									image.put("name", imagename);
									jcontactimages.put(image);
								}

								//*************************************************************
								//Generates the calendar parsing rules JSON
								//*************************************************************
								
								//vcaas_calendarparsing
								sql = "SELECT name, uripattern, type, initialmatch FROM vcaas_calendarparsing WHERE id_provider=?";
								Context.database.ExecuteQuery(dbpack, sql, provider);
								// A provider without a parsing row still gets a providers entry
								// but adds nothing to calendarParsingRules. For example, ids A and
								// B with a row only for A give two providers keys and a
								// one-element array.
								if (dbpack.rs.next())
								{									
									jparsingrule = new JSONObject();

									jparsingrule.put("provider", provider);
									jparsingrule.put("name", dbpack.rs.getString("name"));
									jparsingrule.put("initialMatch", dbpack.rs.getString("initialmatch"));
									jparsingrule.put("type", dbpack.rs.getString("type"));
									jparsingrule.put("URIPattern", dbpack.rs.getString("uripattern"));	
									

									//calendarfields
									JSONArray jfields = new JSONArray();
									sql = "SELECT name, field, rule, type FROM vcaas_calendarpatterns WHERE id_provider=?";
									Context.database.ExecuteQuery(dbpack, sql, provider);

									while (dbpack.rs.next())
									{
										String field = dbpack.rs.getString("field");
										String rule = dbpack.rs.getString("rule");
										String ftype = dbpack.rs.getString("type");
										
										JSONObject fieldpattern = new JSONObject();
										
										fieldpattern.put("field", field);
										fieldpattern.put("rule", rule);
										fieldpattern.put("type", ftype);
				
										jfields.put(fieldpattern);
									}
									jparsingrule.put("fieldPatterns", jfields);	
									jcalendar.put(jparsingrule);
								}
								
								JSONObject jprovider = new JSONObject();
								// A put with an existing key would replace the entry, but
								// set_providers holds each id once, so every id gets its own key.
								jproviders.put(provider, jprovider);
																
								jprovider.put("id", provider);
								jprovider.put("Name", pname);
								jprovider.put("Description", pdescription);
								jprovider.put("type", ptype);								
								jprovider.put("calendarTypeIcon", calendartypeicon);
								jprovider.put("defaultImage", defaultimage);								
								jprovider.put("contactImages", jcontactimages);
								
							}//end for loop					
							
							// Once the loop finishes without an exception, both top-level keys are
							// set; an empty set gives {"providers":{},"calendarParsingRules":[]}.
							answer.put("providers", jproviders);
							answer.put("calendarParsingRules", jcalendar);	
						}//end try 1
						catch (SQLException e) 
						{
							valid = false;
						}					
							// Deleted whether or not an SQLException broke off the loop; a partial
							// answer is then dropped because valid is false.
							dbpack.Delete();
					}
					
					// A null package leaves valid true, and the result is an empty object, since
					// the puts into answer were never reached.
					if (valid) retval.result = answer;
					else retval.error = "Error";
					
				}
				else
				{
					retval.error = "Error";
				}
			} 
			catch (JSONException e)
			{
			}//end try		
			
			return retval;		
		}		
	}//end class
	
	
	/**
	 * Works like GetAll, but the ids come from VCaaS_GetProviders called with the required
	 * "identifier" param.
	 */
	public static class Get implements zAPIFunction
	{
		@Override
		public Result Execute(JSONObject params)
		{
		
			Result retval = new Result();
			
			boolean valid = true;
			Set<String> set_providers = new HashSet<String>();
			JSONObject answer = new JSONObject();
			JSONObject jproviders = new JSONObject();
			JSONArray jcalendar = new JSONArray();
				
			String identifier;
			// Read outside the try; an absent or empty identifier skips the database and leads to
			// "Error".
			identifier = params.optString("identifier", "");
			if (identifier.isEmpty()) valid=false;
			
			
			try
			{
				
				if (valid)
				{
					zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
					if (dbpack!=null)
					{
						String sql = "";
						try
						{
							//get providers
							sql = "CALL VCaaS_GetProviders(?) ";
							// The identifier is bound as the procedure's parameter, and each
							// returned id_provider is collected once in the set.
							Context.database.ExecuteQuery(dbpack, sql, identifier);													
							while (dbpack.rs.next())
							{								
								set_providers.add(dbpack.rs.getString("id_provider"));
							}
							
							// From here the per-provider steps match GetAll: fields reset, the
							// last providers row wins, the first icon and default image rows are
							// used, every contact image is collected, and at most one parsing rule
							// is added with its field patterns.
							for (String provider : set_providers)
							{	
								
								//Initializes provider fields 
								String pname="";
								String pdescription="";
								String ptype="";								
								String calendartypeicon = "";
								String defaultimage = "";
								JSONArray jcontactimages = null;
								JSONObject jparsingrule = null;
								
								
								//*************************************************************
								//Generates the providers JSON
								//*************************************************************

								//vcaas_providers
								sql = "SELECT id_provider, name, description, type FROM vcaas_providers WHERE id_provider=?";
								Context.database.ExecuteQuery(dbpack, sql, provider);
								while (dbpack.rs.next())
								{
									pname = dbpack.rs.getString("name");
									pdescription = dbpack.rs.getString("description");
									ptype = dbpack.rs.getString("type");								
								}
								
								//vcaas_images (1)
								sql = "SELECT url FROM vcaas_images WHERE id_provider=? AND id_image=?";
								Context.database.ExecuteQuery(dbpack, sql, provider, "calendarTypeIcon");
								if (dbpack.rs.next())
								{
									calendartypeicon = dbpack.rs.getString("url");
								}

								//vcaas_images (2)
								sql = "SELECT url FROM vcaas_images WHERE id_provider=? AND id_image=?";
								Context.database.ExecuteQuery(dbpack, sql, provider, "defaultImage");
								if (dbpack.rs.next())
								{
									defaultimage = dbpack.rs.getString("url");
								}

								//vcaas_images (3)
								jcontactimages = new JSONArray();						
								sql = "SELECT url, name FROM vcaas_images WHERE id_provider=? AND id_image=?";
								Context.database.ExecuteQuery(dbpack, sql, provider, "contactImages");
								while (dbpack.rs.next())
								{
									String imageurl = dbpack.rs.getString("url");
									String imagename = dbpack.rs.getString("name");
									JSONObject image = new JSONObject();
									image.put("image", imageurl);
									image.put("name", imagename);
									jcontactimages.put(image);
								}

								//*************************************************************
								//Generates the calendar parsing rules JSON
								//*************************************************************

								
								//vcaas_calendarparsing
								sql = "SELECT name, uripattern, type, initialmatch FROM vcaas_calendarparsing WHERE id_provider=?";
								Context.database.ExecuteQuery(dbpack, sql, provider);
								if (dbpack.rs.next())
								{									
									jparsingrule = new JSONObject();

									jparsingrule.put("provider", provider);
									jparsingrule.put("name", dbpack.rs.getString("name"));
									jparsingrule.put("initialMatch", dbpack.rs.getString("initialmatch"));
									jparsingrule.put("type", dbpack.rs.getString("type"));
									jparsingrule.put("URIPattern", dbpack.rs.getString("uripattern"));	
									

									//calendarfields
									JSONArray jfields = new JSONArray();
									sql = "SELECT name, field, rule, type FROM vcaas_calendarpatterns WHERE id_provider=?";
									Context.database.ExecuteQuery(dbpack, sql, provider);

									while (dbpack.rs.next())
									{
										String field = dbpack.rs.getString("field");
										String rule = dbpack.rs.getString("rule");
										String ftype = dbpack.rs.getString("type");
										
										JSONObject fieldpattern = new JSONObject();
										
										fieldpattern.put("field", field);
										fieldpattern.put("rule", rule);
										fieldpattern.put("type", ftype);
				
										jfields.put(fieldpattern);
									}
									jparsingrule.put("fieldPatterns", jfields);	
									jcalendar.put(jparsingrule);
								}
								
								JSONObject jprovider = new JSONObject();
								jproviders.put(provider, jprovider);
																
								jprovider.put("id", provider);
								jprovider.put("Name", pname);
								jprovider.put("Description", pdescription);
								jprovider.put("type", ptype);								
								jprovider.put("calendarTypeIcon", calendartypeicon);
								jprovider.put("defaultImage", defaultimage);
								jprovider.put("contactImages", jcontactimages);

								
							}//end for loop					
							
							answer.put("providers", jproviders);
							answer.put("calendarParsingRules", jcalendar);	
						}//end try 1
						catch (SQLException e) 
						{
							valid = false;
						}					
							// Deleted on both paths before valid picks between result and error.
							dbpack.Delete();
					}
					
					if (valid) retval.result = answer;
					else retval.error = "Error";
				}
				else
				{
					retval.error = "Error";
				}
			} 
			catch (JSONException e)
			{
			}//end try		
			
			return retval;		
		}			
	}//end class
	
	
}//end class
