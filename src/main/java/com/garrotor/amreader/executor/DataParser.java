/*
 * Turns server JSON responses and RSS feed text into the app's model objects, and most parse
 * methods also write what they build into ReaderApplication.database as they go. A caller first
 * hands a response to setJson, which keeps the text and, when asked, the parsed JSONObject that
 * the later parse and getter methods read; parseLoginResult and parseRss take their input as an
 * argument instead. parseIssue drives parseSections, which fills Section and Story objects and at
 * the same time rebuilds a trimmed JSON copy of each section in the buffer fields, which the two
 * reset methods clear per section and per story. Each setJson call replaces the response that
 * every later call reads.
 */
package com.garrotor.amreader.executor;

import android.annotation.SuppressLint;
import android.util.Log;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.AppConstants;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.database.ReaderDatabase;
import com.garrotor.amreader.model.Ad;
import com.garrotor.amreader.model.Author;
import com.garrotor.amreader.model.AuthToken;
import com.garrotor.amreader.model.Banner;
import com.garrotor.amreader.model.CancelResult;
import com.garrotor.amreader.model.CustomerSubscription;
import com.garrotor.amreader.model.DesignPack;
import com.garrotor.amreader.model.EventSender;
import com.garrotor.amreader.model.Issue;
import com.garrotor.amreader.model.IssueList;
import com.garrotor.amreader.model.LatestNews;
import com.garrotor.amreader.model.LoginResult;
import com.garrotor.amreader.model.Page;
import com.garrotor.amreader.model.PaymentMethod;
import com.garrotor.amreader.model.RelatedApp;
import com.garrotor.amreader.model.Result;
import com.garrotor.amreader.model.ResultGroup;
import com.garrotor.amreader.model.Section;
import com.garrotor.amreader.model.Settings;
import com.garrotor.amreader.model.Story;
import com.garrotor.amreader.model.Subscription;
import com.garrotor.amreader.model.UserProfile;
import com.garrotor.amreader.model.Video;
import com.garrotor.amreader.util.AppUtils;
import com.garrotor.amreader.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Methods that read the response field need setJson(source, true) first; without it response is
 * null, and several of them, such as getStatus, getErrorMessage and parseSettings, then throw
 * NullPointerException to the caller.
 */
public class DataParser {
	
	/**
	 * 
	 * Parses the server's JSON responses and RSS feeds into model objects.
	 * resetStoryBuffers, resetSectionBuffers and parseSections share the
	 * JSONObject and JSONArray fields below as working buffers.
	 * 
	 */
	private JSONObject response;
	/**
	 * Text from the last setJson call, kept even when it was not parsed; parseIssue stores it
	 * against the issue id and getRawJson hands it back.
	 */
	private String rawJson;
	
	//JSON buffers reset by resetSectionBuffers and resetStoryBuffers
	private JSONObject section;
	/**
	 * Trimmed story objects of the current section, appended once per story in parseSections and
	 * placed under the section JSON's "stories" key.
	 */
	private JSONArray stories;
	private JSONObject sectionWrapper;
	private JSONObject story;
	/**
	 * Image objects of the current story after their image_url has been converted; they replace
	 * the story's own "image" array in the trimmed JSON.
	 */
	private JSONArray images;
	private JSONObject image;
	/**
	 * Output object that gathers the converted related image, gallery and video arrays of the
	 * current story.
	 */
	private JSONObject relatedObjects;
	private JSONObject relatedImage;
	private JSONArray relatedImages;
	private JSONObject relatedVideo;
	/**
	 * Related video objects of the current story, with converted url, collected for
	 * relatedObjects.
	 */
	private JSONArray videos;
	
	
	public DataParser(){
		
	}
	
	/**
	 * rawJson is assigned before parsing, so it changes even when the text is not valid JSON. With
	 * toParseJson false, or when parsing throws, response keeps its previous value. Returns false
	 * only for a JSONException, after printing its trace.
	 */
	public boolean setJson(String source, boolean toParseJson){
		try {
			rawJson = source;
			if(toParseJson){
				response = new JSONObject(source);
			}
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Called at the top of each section in parseSections, so the trimmed stories and the wrapper
	 * of one section never leak into the next section's JSON.
	 */
	public void resetSectionBuffers(){
		sectionWrapper = new JSONObject();
		stories = new JSONArray();
		section = new JSONObject(); 
	}
	
	/**
	 * Called before every story in parseSections and parseStories; fresh arrays keep one story's
	 * converted images, related images and videos out of the next story's JSON.
	 */
	public void resetStoryBuffers(){
		story = new JSONObject();
		images = new JSONArray();
		image = new JSONObject();
		relatedObjects = new JSONObject();
		relatedImage = new JSONObject();
		relatedImages = new JSONArray();
		relatedVideo = new JSONObject();
		videos = new JSONArray();
	}
	
	/**
	 * Parses its argument, not response. success defaults to false and message to "" when absent.
	 * getJSONObject throws when "result" or "data" is missing; the exception is caught, so a reply
	 * without data still returns with success and message set but no AuthToken, and a reply
	 * without result returns an empty LoginResult.
	 */
	public LoginResult parseLoginResult(String json){
		LoginResult loginResult = new LoginResult();
		
		try{
			JSONObject jResponse = new JSONObject(json);
			if(jResponse != null){
				JSONObject jResult = jResponse.getJSONObject("result");
				if(jResult != null){
					loginResult.setSuccess(jResult.optBoolean("success", false));
					loginResult.setMessage(jResult.optString("message"));
					
					// Read after success and message are set, so a missing data object costs only
					// the token.
					JSONObject jData = jResult.getJSONObject("data");
					if(jData != null){
						AuthToken authToken = new AuthToken();
						authToken.setAccessToken(jData.optString("access_token"));
						authToken.setRefreshToken(jData.optString("refesh_token"));
						authToken.setExpiresIn(jData.optString("expired_in"));
						loginResult.setAuthToken(authToken);
					}
				}
			}
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		return loginResult;
	}
	
	/**
	 * Builds an Issue from response.issue. The design pack, cover images, sections and PDF pages
	 * each sit in their own try, so a failure in one leaves only that part unset and the issue is
	 * still returned. A missing "issue" object, or a failure among the plain fields, logs and
	 * returns null. The finally block runs on both paths and closes the shared database whenever
	 * it is open, so it is closed after every call that found it open.
	 */
	public Issue parseIssue(){
		Issue issue = new Issue();

		try{
			JSONObject jIssue = response.getJSONObject("issue");
			// Saves the whole response text, not only the issue object, under the issue id, before
			// any other field is read.
			ReaderApplication.database.updateIssueRawData(jIssue.optString("id"), rawJson);
			
			issue.setId(jIssue.optString("id"));
			issue.setDefaultIssue(jIssue.optString("default_issue"));
			issue.setIssueName(jIssue.optString("issue_name"));
			issue.setPublishedDate(jIssue.optString("published_date"));
			issue.setPublished(jIssue.optBoolean("published"));
			issue.setSpecial(jIssue.optBoolean("is_special"));
			issue.setDetail(jIssue.optString("detail"));
			issue.setDefaultIssueId(jIssue.optString("default_issue"));
			
			//parse design pack
			try{
				DesignPack designPack = new DesignPack();
				
				// getJSONObject throws when design_pack is missing; the inner catch logs it and
				// the issue comes back with no design pack.
				JSONObject jDesignPack = jIssue.getJSONObject("design_pack");
				designPack.setRawJson(jDesignPack.toString());
				designPack.setId(jDesignPack.optString("id"));
				designPack.setUrl(jDesignPack.optString("url"));
				
				issue.setDesignPack(designPack);
			}catch(Exception ex){
				Log.e("DataParser", "parseIssue, design_pack : "+ex.getMessage());
			}
			
			try{
				//parse cover image(s)
				JSONObject jCoverImage = jIssue.optJSONObject("cover_image");
				
				// optJSONObject gives null when cover_image is absent; this call then throws, the
				// catch logs it and all three cover fields stay unset.
				issue.setCoverLandscape(jCoverImage.optString("landscape"));
				issue.setCoverPortrait(jCoverImage.optString("portrait"));
				issue.setCoverThumbnail(jCoverImage.optString("thumbnail"));
			}catch(Exception ex){
				Log.e("DataParser", "parseIssue, cover_image : "+ex.getMessage());
			}
			
			//parse the product id
			if(jIssue.has("digital_pricing")){
				// Both checks matter: digital_pricing may be present but not an object, and
				// optJSONObject then returns null.
				JSONObject jDigital = jIssue.optJSONObject("digital_pricing");
				if(jDigital != null){
					issue.setProductId(jDigital.optString("product_id"));
				}
			}
			
			try{
			
				// parseSections appends to listSections and returns that same list. Any exception
				// inside it drops all sections from the issue, though the sections and stories it
				// saved before failing stay in the database.
				JSONArray sections = jIssue.getJSONArray("sections");
				ArrayList<Section> listSections = new ArrayList<Section>();
				listSections = parseSections(listSections, sections, issue.getId());
				issue.setSections(listSections);
			}catch(Exception ex){
				Log.e("DataParser", "Failed to parse sections");
				
				ex.printStackTrace();
			}
			
			//parse the PDF locations
			try{
				JSONArray jPdfPages = null;
				// ReaderApplication.isMobile chooses which page array is read; the other one is
				// ignored, and a missing chosen array leaves the issue without pages.
				if(ReaderApplication.isMobile){
					jPdfPages = jIssue.getJSONArray("mobile_pdf_pages");
				}else{
					jPdfPages = jIssue.getJSONArray("pdf_pages");
				}
				if(jPdfPages != null && jPdfPages.length() > 0){
					ArrayList<Page> pageList = new ArrayList<Page>();
					Page page;
					JSONObject jPage;
					// Every page of this issue is stored under the storage path in
					// Issue/<issueId>/pdfs/.
					String localPdfPath = ReaderApplication.getInstance().getStoragePath() + "/Issue/" + issue.getId() + "/pdfs/";
					for(int i = 0; i < jPdfPages.length(); i++){ 
						jPage = jPdfPages.optJSONObject(i);
						String pdfFile;
						if(jPage != null){
							page = new Page();
							
							pdfFile = jPage.optString("file");
							// Integer.parseInt throws on an empty or non-numeric page_index, and
							// the outer catch then drops the whole page list, not just this page.
							page.setPageIndex(Integer.parseInt(jPage.optString("page_index")));
							page.setFolioNumber(jPage.optString("folio_number"));
							page.setChecksum(jPage.optString("checksum"));
							page.setRemoteUrl(pdfFile);
							// The local name is the remote file's last path segment: file
							// "a/b/p3.pdf" for issue 42 gives <storage>/Issue/42/pdfs/p3.pdf, and
							// a name with no slash is kept whole because lastIndexOf returns -1.
							page.setLocalPath(localPdfPath + pdfFile.substring(pdfFile.lastIndexOf("/")+1, pdfFile.length()));
							page.setIssueId(issue.getId());
							// is_preview is compared as text, so only the string or number 1 marks
							// a preview; a boolean true reads as "true" and does not.
							page.setPreview(jPage.optString("is_preview").equals("1"));
							pageList.add(page);
						}
					}
					
					// Pages are collected in server order and handed to Page.sortPages before
					// being attached to the issue.
					Page.sortPages(pageList);
					issue.setPages(pageList);
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}catch(Exception ex){
			Log.e("DataParser", "parseIssue : "+ex.getMessage());
		
			return null;
		}finally{
			if(ReaderApplication.database.isDatabaseOpen()){
				ReaderApplication.database.close();
			}
		}
		
		return issue;
	}
	
	/**
	 * Reads response.issue_ads into Ads for issueId, grouping them by placement key
	 * relativeRemoteId_position, then sortAndSaveAds stores every group. The returned list keeps
	 * server order. Any exception, including a missing issue_ads array, a non-object entry or a
	 * non-numeric priority, ends parsing; the ads parsed so far are returned, but none are saved,
	 * because saving only runs after the loop finishes.
	 */
	public ArrayList<Ad> parseIssueAds(String issueId){
		ArrayList<Ad> ads = new ArrayList<Ad>();
		
		// Keeps each placement key once, in first-seen order, because iterating the HashMap gives
		// no defined order.
		ArrayList<String> orderedAdPlacements = new ArrayList<String>();
		HashMap<Object, ArrayList<Ad>> adsCollection = new HashMap<Object, ArrayList<Ad>>();
		
		try{
			JSONArray jAds = response.optJSONArray("issue_ads");
			for(int j = 0, jL = jAds.length(); j < jL ; j++){
				
				// The cast throws for an entry that is not an object, and the outer catch then
				// ends the whole parse.
				JSONObject jAd = (JSONObject)jAds.get(j);
				if(jAd != null){
					Ad ad = new Ad();
					
					ad.setId(jAd.optString("id"));
					ad.setIssueId(issueId);
					ad.setRelativeRemoteId(jAd.optString("relative_remote_id"));
					ad.setRelativeObjectId(jAd.optString("relative_object_id"));
					ad.setPosition(jAd.optString("position"));
					ad.setPriority(Integer.parseInt(jAd.optString("priority")));
					ad.setPageNumber(jAd.optString("page_number"));
					
					// Ads whose ads_type is neither "inhouse" nor "google_dfp" get no type, file
					// URL or clickthrough URL set here, yet are still grouped, saved and returned.
					if(jAd.optString("ads_type").equals("inhouse")){
						ad.setAdType((byte)0);
						
						JSONObject jAdInhouse = jAd.getJSONObject("issue_pdf_image_ads");
						
						ad.setFileUrl(jAdInhouse.optString("local_file_url"));
						ad.setClickthroughUrl(jAdInhouse.optString("clickthrough_url"));
						ad.setChecksum(jAdInhouse.optString("checksum"));
					}else if(jAd.optString("ads_type").equals("google_dfp")){
						ad.setAdType((byte) 1);
						
						JSONObject jAdInhouse = jAd.getJSONObject("google_dfp");
						
						ad.setFileUrl(jAdInhouse.optString("unit_ad_code"));
						ad.setClickthroughUrl("");
					}
					
					// Example: relative_remote_id "17" and position "top" give key "17_top"; every
					// ad with that key lands in the same list and is sorted with it.
					ArrayList<Ad> specificAdPlacements = adsCollection.get(ad.getRelativeRemoteId()+"_"+ad.getPosition());
					if(specificAdPlacements == null){
						specificAdPlacements = new ArrayList<Ad>();
						
						orderedAdPlacements.add(ad.getRelativeRemoteId()+"_"+ad.getPosition());
						adsCollection.put(ad.getRelativeRemoteId()+"_"+ad.getPosition(), specificAdPlacements);
					}
					
					specificAdPlacements.add(ad);
						
					ads.add(ad);
				}
			}
			
			sortAndSaveAds(adsCollection, orderedAdPlacements);
					
		}catch(Exception ex){
			ex.printStackTrace();
		}
	
		return ads;
	}
	
	/**
	 * Groups are saved in the order of orderedIdentifiers, each sorted by ascending priority
	 * first; priorities 3, 1, 2 are saved as 1, 2, 3. Collections.sort is stable, so ads with
	 * equal priority keep their arrival order. Every identifier must be a key of adsCollection.
	 */
	public void sortAndSaveAds(HashMap<Object, ArrayList<Ad>> adsCollection, ArrayList<String> orderedIdentifiers){
		for(String placementIdentifier : orderedIdentifiers){
			ArrayList<Ad> specificAdPlacements = adsCollection.get(placementIdentifier);
			
			Collections.sort(specificAdPlacements, 
					new Comparator<Ad>(){
				@Override
				public int compare(Ad leftAd, Ad rightAd){
					return leftAd.getPriority() - rightAd.getPriority();
				}
			});
			
			for(Ad ad : specificAdPlacements){
				ReaderApplication.database.saveAdvertise(ad, false);
			}
		}
	}
	
	/**
	 * Returns "" when status is absent; optString gives a number or boolean as its text.
	 */
	public String getStatus(){
		return response.optString("status");
	}
	
	/**
	 * success is read as text, so a boolean true comes back as "true" and a missing key as "".
	 */
	public String getSuccess(){
		return response.optString("success");
	}
	
	/**
	 * A missing error_message prints the trace and returns "".
	 */
	public String getErrorMessage(){
		String errorMessage = "";
		
		try{
			errorMessage = response.getString("error_message");
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		return errorMessage;
	}
	
	/**
	 * A missing success reads false and a missing message "". null comes back only when reading
	 * throws, for instance when response was never set.
	 */
	public Result parseResult(){
		Result result = null;
		
		try{
			
			result = new Result();
			result.setSuccess(response.optBoolean("success", false));
			result.setMessage(response.optString("message"));
		}catch(Exception ex){
			ex.printStackTrace();
			result = null;
		}
		return result;
	}
	
	public String getRawJson(){
		return rawJson;
	}
	
	/**
	 * Reads response.issues and the subscriber flag; if either throws, the result is null. Each
	 * entry is marked purchased when its id is in the stored purchased list, saved to the database
	 * and collected. A bad entry, such as one without cover_image, is logged and skipped before it
	 * is saved, while the other entries are kept.
	 */
	public IssueList parseIssues(){
		IssueList issueList = new IssueList();
		
		try{
			JSONArray jIssues = response.getJSONArray("issues");
			// is_subcriber is read with getBoolean, so a missing key makes the whole result null.
			issueList.setSubscriber(response.getBoolean("is_subcriber"));
			
			
			Issue issue;
			JSONObject jIssue;
			JSONObject jCoverImage;
			ArrayList<Issue> list = new ArrayList<Issue>();
			
			// The issue cache is emptied before any entry is read, even when every entry later
			// fails.
			ReaderApplication.getInstance().getIssueCache().clear();
			
			ArrayList<String> purchasedIssues = ReaderApplication.getInstance().getPurchasedIssues();
			// getPurchasedIssues may return null; an empty list then marks no issue as purchased.
			if(purchasedIssues == null){
				purchasedIssues = new ArrayList<String>();
			}
			
			
			for(int i = 0; i < jIssues.length(); i++){
				
				try{
					jIssue = jIssues.getJSONObject(i);
					issue = new Issue();
					issue.setId(jIssue.optString("id"));
					issue.setDefaultIssue(jIssue.optString("default_issue"));
					if(purchasedIssues.contains(issue.getId())){
						issue.setPurchased(true);
					}
					issue.setIssueName(jIssue.optString("issue_name"));
					issue.setPublishedDate(jIssue.optString("published_date"));
					issue.setSpecial(jIssue.optBoolean("is_special"));
					issue.setPublished(jIssue.optBoolean("published"));
					issue.setDetail(jIssue.optString("detail"));
					issue.setChannel(jIssue.optString("channel"));
					issue.setCoverDate(jIssue.optString("cover_date"));
					
					//parse cover image(s)
					jCoverImage = jIssue.optJSONObject("cover_image");
					issue.setCoverPortrait(jCoverImage.optString("portrait"));
					issue.setCoverLandscape(jCoverImage.optString("landscape"));
					issue.setCoverThumbnail(jCoverImage.optString("thumbnail"));
					
					JSONObject jVideoCover = jIssue.optJSONObject("cover_video");
					if(jVideoCover != null){
						issue.setCoverVideoUrl(jVideoCover.optString("url"));
					}
					
					//parse the product id
					if(jIssue.has("digital_pricing")){
						JSONObject jDigital = jIssue.optJSONObject("digital_pricing");
						if(jDigital != null){
							issue.setProductId(jDigital.optString("product_id"));
						}
					}
	
					issue.setHasPreviews(jIssue.optBoolean("has_previews"));
					issue.setDefaultIssueId(jIssue.optString("default_issue"));
					ReaderApplication.database.saveIssue(issue);
					
					// Inserting at index 0 reverses the order: server order A, B, C is returned as
					// C, B, A.
					list.add(0, issue);
				}catch(Exception ex){
					Log.e("DataParser", "parseIssue, issue : "+ex.getMessage());
				}
			}
			issueList.setIssues(list);
		}catch(JSONException ex){
			ex.printStackTrace();
			issueList = null;
		}
		
		return issueList;
	}
	
	/**
	 * With no setting object the result is an empty Settings. Otherwise rssUrl is set from
	 * rss_url.body and designPackUrl from design_pack.body. Any exception, such as a missing
	 * rss_url or design_pack, returns null, even when the RSS URL was already set on the temporary
	 * object.
	 */
	public Settings parseSettings(){
		Settings settings = null;
		
		Settings tempSettings = new Settings();
		JSONObject jSettings = response.optJSONObject("setting");
		try{
			if(jSettings != null){
				JSONObject jRssUrl = jSettings.optJSONObject("rss_url");
				if(jRssUrl.getString("body").contains("http://")){
					tempSettings.setRssUrl(jRssUrl.getString("body"));
				}
				else{
					return settings;
				}
				tempSettings.setDesignPackUrl("http://"+jSettings.optJSONObject("design_pack").getString("body"));
			}
			settings = tempSettings;
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return settings;
	}
	
	/**
	 * Fields are filled in order until the first missing key; the ones after it keep their
	 * defaults, and the partly filled profile is still returned.
	 */
	public UserProfile parseUser(){
		UserProfile user = new UserProfile();
		
		try{
			user.setUserId(response.getString("userId"));
			user.setUserName(response.getString("userName"));
			user.setFirstName(response.getString("firstName"));
			user.setLastName(response.getString("lastName"));
			user.setEmail(response.getString("email"));
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return user;
	}
	/**
	 * Builds a CancelResult from the customer's name, payment method, subscriptions and free
	 * trials. Every key is read with getString, getJSONObject or getInt, so the first missing key
	 * stops parsing and the result holds only what was set before it; a missing payment_method,
	 * for example, leaves the name set but no payment method, subscriptions or trials.
	 */
	public CancelResult parseCustomerDetails(){
		
		CancelResult cancelResult = new CancelResult();
		CustomerSubscription customerSubscription;
		PaymentMethod paymentMethod = new PaymentMethod();
		ArrayList<CustomerSubscription> subscriptions;
		ArrayList<CustomerSubscription> freeTrials;
		JSONArray parsedSubs;
		JSONObject tempJson;
		JSONArray freeTrialsJson;
		
		try{
			// firstname and lastname are joined with one space.
			cancelResult.setCustomerName(response.getString("firstname")+" "+response.getString("lastname"));
			
			tempJson = response.getJSONObject("payment_method");
			paymentMethod.setCardType(tempJson.getString("cardType"));
			paymentMethod.setCardNumber(tempJson.getString("cardNumber"));
			paymentMethod.setExpirationMonth(tempJson.getString("expirationMonth"));
			paymentMethod.setExpirationYear(tempJson.getString("expirationYear"));
			cancelResult.setPaymentMethod(paymentMethod);
			parsedSubs = response.getJSONArray("customersubscriptions");
			subscriptions = new ArrayList<CustomerSubscription>();
			for(int i = 0; i< parsedSubs.length(); i++){
				tempJson = parsedSubs.getJSONObject(i);
				customerSubscription = new CustomerSubscription();
				customerSubscription.setId(tempJson.getString("id"));
				// Only subscriptions with status 2 are kept. The id is read before the check, so
				// an entry without an id ends the parse even if it would have been skipped.
				if(tempJson.getInt("status") == 2){
					
					customerSubscription.setCreated(tempJson.getString("created"));
					customerSubscription.setEndDate(tempJson.getString("end_date"));
					customerSubscription.setStartDate(tempJson.getString("start_date"));
					Subscription subscrib = new Subscription();
					JSONObject jsubs = tempJson.getJSONObject("subscription");
					subscrib.setCurrency(jsubs.getString("currency"));
					subscrib.setDescription(jsubs.getString("desciption"));
					subscrib.setDurationText(jsubs.getString("duration_text"));
					subscrib.setFreeTrial(jsubs.getString("free_trial"));
					subscrib.setFreeTrialUnit(jsubs.getString("free_trial_unit"));
					subscrib.setId(jsubs.getString("id"));
					subscrib.setName(jsubs.getString("name"));
					subscrib.setPeriod(jsubs.getString("period"));
					subscrib.setPeriodUnit(jsubs.getString("period_unit"));
					subscrib.setPrice(jsubs.getString("price"));
					subscrib.setProductCode(jsubs.getString("product_code"));
					subscrib.setProductType(jsubs.getString("productType"));
					subscrib.setDurationText(jsubs.getString("duration_text"));
					subscrib.setFreeTrialDurationText(jsubs.getString("free_trial_duration_text"));
					customerSubscription.setSubscription(subscrib);
					subscriptions.add(customerSubscription);
				}
			}
			
			cancelResult.setSubscriptions(subscriptions);
			freeTrials = new ArrayList<CustomerSubscription>();
			freeTrialsJson = response.getJSONArray("customerfreetrials");
			for(int i = 0; i< freeTrialsJson.length(); i++){
				tempJson = freeTrialsJson.getJSONObject(i);
				customerSubscription = new CustomerSubscription();
				customerSubscription.setId(tempJson.getString("id"));
				// Free trials skip only status 0; every other status is kept, unlike the
				// subscriptions above, which keep only status 2.
				if(tempJson.getInt("status") == 0){
					continue;
				}
				customerSubscription.setCreated(tempJson.getString("created"));
				customerSubscription.setEndDate(tempJson.getString("end_date"));
				customerSubscription.setStartDate(tempJson.getString("start_date"));
				Subscription subscrib = new Subscription();
				JSONObject jsubs = tempJson.getJSONObject("subscription");
				subscrib.setCurrency(jsubs.getString("currency"));
				subscrib.setDescription(jsubs.getString("desciption"));
				subscrib.setFreeTrial(jsubs.getString("free_trial"));
				subscrib.setFreeTrialUnit(jsubs.getString("free_trial_unit"));
				subscrib.setId(jsubs.getString("id"));
				subscrib.setName(jsubs.getString("name"));
				subscrib.setPeriod(jsubs.getString("period"));
				subscrib.setPeriodUnit(jsubs.getString("period_unit"));
				subscrib.setPrice(jsubs.getString("price"));
				subscrib.setProductCode(jsubs.getString("product_code"));
				subscrib.setProductType(jsubs.getString("productType"));
				subscrib.setDurationText(jsubs.getString("duration_text"));
				subscrib.setFreeTrialDurationText(jsubs.getString("free_trial_duration_text"));
				customerSubscription.setSubscription(subscrib);
				freeTrials.add(customerSubscription);
			}
			cancelResult.setFreeTrials(freeTrials);
			
			
		
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return cancelResult;
	}
	
/**
 * Same subscription and free-trial reading as parseCustomerDetails, but without name or payment
 * method, and every subscription is kept whatever its status; free trials with status 0 are still
 * skipped. The first missing key again stops parsing and returns what was filled so far.
 */
public CancelResult parseSubscriptions(){
		
		CancelResult cancelResult = new CancelResult();
		CustomerSubscription customerSubscription;
		PaymentMethod paymentMethod = new PaymentMethod();
		ArrayList<CustomerSubscription> subscriptions;
		ArrayList<CustomerSubscription> freeTrials;
		JSONArray parsedSubs;
		JSONObject tempJson;
		JSONArray freeTrialsJson;
		
		try{
			
			// getJSONArray throws when customersubscriptions is absent; the catch then returns a
			// CancelResult with neither list set.
			parsedSubs = response.getJSONArray("customersubscriptions");
			subscriptions = new ArrayList<CustomerSubscription>();
			for(int i = 0; i< parsedSubs.length(); i++){
				tempJson = parsedSubs.getJSONObject(i);
				customerSubscription = new CustomerSubscription();
				customerSubscription.setId(tempJson.getString("id"));
				customerSubscription.setCreated(tempJson.getString("created"));
				customerSubscription.setEndDate(tempJson.getString("end_date"));
				customerSubscription.setStartDate(tempJson.getString("start_date"));
				Subscription subscrib = new Subscription();
				JSONObject jsubs = tempJson.getJSONObject("subscription");
				subscrib.setCurrency(jsubs.getString("currency"));
				subscrib.setDescription(jsubs.getString("desciption"));
				subscrib.setDurationText(jsubs.getString("duration_text"));
				subscrib.setFreeTrial(jsubs.getString("free_trial"));
				subscrib.setFreeTrialUnit(jsubs.getString("free_trial_unit"));
				subscrib.setId(jsubs.getString("id"));
				subscrib.setName(jsubs.getString("name"));
				subscrib.setPeriod(jsubs.getString("period"));
				subscrib.setPeriodUnit(jsubs.getString("period_unit"));
				subscrib.setPrice(jsubs.getString("price"));
				subscrib.setProductCode(jsubs.getString("product_code"));
				subscrib.setProductType(jsubs.getString("productType"));
				subscrib.setDurationText(jsubs.getString("duration_text"));
				subscrib.setFreeTrialDurationText(jsubs.getString("free_trial_duration_text"));
				customerSubscription.setSubscription(subscrib);
				subscriptions.add(customerSubscription);
				
			}
			
			cancelResult.setSubscriptions(subscriptions);
			freeTrials = new ArrayList<CustomerSubscription>();
			freeTrialsJson = response.getJSONArray("customerfreetrials");
			for(int i = 0; i< freeTrialsJson.length(); i++){
				tempJson = freeTrialsJson.getJSONObject(i);
				customerSubscription = new CustomerSubscription();
				customerSubscription.setId(tempJson.getString("id"));
				if(tempJson.getInt("status") == 0){
					continue;
				}
				customerSubscription.setCreated(tempJson.getString("created"));
				customerSubscription.setEndDate(tempJson.getString("end_date"));
				customerSubscription.setStartDate(tempJson.getString("start_date"));
				Subscription subscrib = new Subscription();
				JSONObject jsubs = tempJson.getJSONObject("subscription");
				subscrib.setCurrency(jsubs.getString("currency"));
				subscrib.setDescription(jsubs.getString("desciption"));
				subscrib.setFreeTrial(jsubs.getString("free_trial"));
				subscrib.setFreeTrialUnit(jsubs.getString("free_trial_unit"));
				subscrib.setId(jsubs.getString("id"));
				subscrib.setName(jsubs.getString("name"));
				subscrib.setPeriod(jsubs.getString("period"));
				subscrib.setPeriodUnit(jsubs.getString("period_unit"));
				subscrib.setPrice(jsubs.getString("price"));
				subscrib.setProductCode(jsubs.getString("product_code"));
				subscrib.setProductType(jsubs.getString("productType"));
				subscrib.setDurationText(jsubs.getString("duration_text"));
				subscrib.setFreeTrialDurationText(jsubs.getString("free_trial_duration_text"));
				customerSubscription.setSubscription(subscrib);
				freeTrials.add(customerSubscription);
			}
			cancelResult.setFreeTrials(freeTrials);
			
			
		
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return cancelResult;
	}
	
	/**
	 * A missing relatedapp array gives an empty list. A missing key in any entry throws, and the
	 * apps built before that entry are returned.
	 */
	public ArrayList<RelatedApp> parseRelatedApps(){
		RelatedApp app = null;
		ArrayList<RelatedApp> apps = new ArrayList<RelatedApp>();
		
		try{
			JSONArray jApps = response.optJSONArray("relatedapp");
			
			if(jApps != null){
				for(int i = 0; i < jApps.length(); i++){
					app = new RelatedApp();
					
					app.setAppName(jApps.getJSONObject(i).getString("app_name"));
					app.setAppDescription(jApps.getJSONObject(i).getString("app_description"));
					app.setGooglePlayUrl(jApps.getJSONObject(i).getString("googleplay_url"));
					app.setIconUrl(jApps.getJSONObject(i).getString("default_icon_url"));
					
					apps.add(app);
				}
			}
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		
		return apps;
	}
	
	/**
	 * Gives "" when authorize_uri is absent, and also when response is null, because the catch
	 * swallows the exception.
	 */
	public String getAuthorizeUri(){
		String authorizeUri = "";
		
		try{
			authorizeUri = response.optString("authorize_uri", "");
		}catch(Exception ex){}
		
		return authorizeUri;
	}
	
	/**
	 * Builds one object per entry of response.products from product_code, name, desciption, price
	 * and currency_symbol. Any JSONException, such as a missing products array or a missing key in
	 * one entry, makes the result null rather than a partial list.
	 */
	public ArrayList<com.sec.android.iap.lib.c.d> parseProducts(){
		ArrayList<com.sec.android.iap.lib.c.d> products = new ArrayList<com.sec.android.iap.lib.c.d>();
		
		
		try{
			JSONArray tempProducts = response.getJSONArray("products");
			com.sec.android.iap.lib.c.d tempProduct;
			JSONObject jProduct = new JSONObject();
			
			for(int i = 0; i< tempProducts.length(); i++){
				jProduct = tempProducts.getJSONObject(i);
				tempProduct = new com.sec.android.iap.lib.c.d();
				tempProduct.a(jProduct.getString("product_code"));
				tempProduct.b(jProduct.getString("name"));
				tempProduct.e(jProduct.getString("desciption"));
				tempProduct.a(Double.valueOf(jProduct.getDouble("price")));
				// currency_symbol is joined in front of the text returned by c(), which is read
				// after the price has been set.
				tempProduct.c(jProduct.getString("currency_symbol")+tempProduct.c());
				
				products.add(tempProduct);
			}
			
		}catch(JSONException ex){
			ex.printStackTrace();
			products = null;
		}
		return products;
	}
	/**
	 * Reads the same keys as parseProducts, except that duration_text takes the place of name; a
	 * JSONException again makes the result null.
	 */
	public ArrayList<com.sec.android.iap.lib.c.d> parseProductsWithDuration(){
		ArrayList<com.sec.android.iap.lib.c.d> products = new ArrayList<com.sec.android.iap.lib.c.d>();
		
		
		try{
			JSONArray tempProducts = response.getJSONArray("products");
			com.sec.android.iap.lib.c.d tempProduct;
			JSONObject jProduct = new JSONObject();
			
			for(int i = 0; i< tempProducts.length(); i++){
				jProduct = tempProducts.getJSONObject(i);
				tempProduct = new com.sec.android.iap.lib.c.d();
				tempProduct.a(jProduct.getString("product_code"));
				// duration_text is passed where parseProducts passes name.
				tempProduct.b(jProduct.getString("duration_text"));
				tempProduct.e(jProduct.getString("desciption"));
				tempProduct.a(Double.valueOf(jProduct.getDouble("price")));
				tempProduct.c(jProduct.getString("currency_symbol")+tempProduct.c());
				
				products.add(tempProduct);
			}
			
		}catch(JSONException ex){
			ex.printStackTrace();
			products = null;
		}
		return products;
	}
	
	/**
	 * Empties PURCHASED_TABLE before reading, so the stored purchases reflect this response alone;
	 * when entitlements or its issues array is missing, the table is left empty and an empty list
	 * is returned. Each id is both returned and saved. An error prints and returns the ids
	 * gathered before it.
	 */
	public ArrayList<String> parseEntitlements(){
		ArrayList<String> purchasedIssues = new ArrayList<String>();
		
		try{
			JSONObject jEntitlements = response.optJSONObject("entitlements");
			
			JSONArray jPurchased = null;
			String issueId;
			
			ReaderDatabase db = ReaderApplication.database;
			// Done before the entitlements are checked, so a reply without them still clears all
			// stored purchases.
			db.deleteFromTable("PURCHASED_TABLE");
			
			if(jEntitlements != null){
				jPurchased = jEntitlements.optJSONArray("issues");
				
				if(jPurchased != null && jPurchased.length() > 0){
					for(int i = 0, y = jPurchased.length(); i < y; i++){
						// optString turns a numeric id into text, so 42 is returned and saved as
						// "42".
						issueId = jPurchased.optString(i);
						purchasedIssues.add(issueId);
						ReaderApplication.database.savePurchasedIssue(issueId); 
					}
				}
			}
			
		}catch(Exception ex){
			System.out.println("error :" + ex.toString());
		}
		
		
		return purchasedIssues;
	}
	
	/**
	 * Deletes every stored banner first, so a response without a banners array clears them and
	 * returns an empty list. Entries that are not objects are skipped, and a failure on one entry
	 * is printed while the rest continue. The declared type is Object, but the returned value is
	 * the List<Banner>.
	 */
	public Object parseBanners(){
		
		ReaderApplication.database.deleteBanners();
		Banner banner;
		List<Banner> banners = new ArrayList<Banner>();
		
		JSONArray jBanners = response.optJSONArray("banners");
		if(jBanners != null){
			int countBanners = jBanners.length();
			
			for(int i = 0; i < countBanners; i++){
				try{
					JSONObject jBanner = jBanners.optJSONObject(i);
					
					// optJSONObject gives null for a non-object entry, which is skipped without an
					// error.
					if(jBanner != null){
						banner = new Banner();
						
						banner.setIndex(jBanner.optString("index"));
						banner.setFile(jBanner.optString("file"));
						banner.setChecksum(jBanner.optString("checksum"));
						banner.setClickthroughUrl(jBanner.optString("clickthrough_url"));
						
						banners.add(banner);
						ReaderApplication.database.saveBanner(banner);
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
		
		return banners;
	}
	
	/**
	 * Groups story results by issue_id into ResultGroups, in the order each issue is first seen,
	 * with each group's stories in server order. Any exception, such as a missing key in one
	 * story, stops parsing and returns the groups built so far; a missing stories array gives an
	 * empty list.
	 */
	public Object parseStories(){
		stories = new JSONArray();
		ArrayList<ResultGroup> resultGroups = null;
		
		
		try{
			resultGroups = new ArrayList<ResultGroup>();
			ResultGroup  resultGroup = null;
			
			Story story;
			JSONObject jStory;
			
			
			JSONArray jStories = response.optJSONArray("stories");
			for(int i = 0; i < jStories.length(); i++){
				resetStoryBuffers();
				jStory = jStories.getJSONObject(i);
				
				String storyIssueId = jStory.getString("issue_id");
				String storyIssueTitle = jStory.getString("issue_title");	
				String storyIssueSectionTitle = jStory.getString("issuesection_title");
				String storyIssueSectionColor = jStory.getString("issuesection_color");
				
				// A new group is created only for an issue id not seen yet, so stories of one
				// issue stay together even when the server interleaves issues.
				resultGroup = findGroup(storyIssueId, resultGroups);
				
				if(resultGroup == null){
					resultGroup = new ResultGroup();
					resultGroup.setIssueId(storyIssueId);
					resultGroup.setIssueTitle(storyIssueTitle);
					resultGroups.add(resultGroup);
				}
				
				story = new Story();
				this.story = jStory;
				story.setRawJson(jStory.toString());
				story.setId(jStory.optString("id"));
				story.setIssueId(storyIssueId);
				story.setSectionName(storyIssueSectionTitle);
				story.setColor(storyIssueSectionColor);
				
				JSONArray imageAttributes = jStory.getJSONArray("image_attributes");
				
				
				JSONObject dataMap = jStory.getJSONObject("data_map");
				story.setTitle(dataMap.getJSONObject("title").getString("content"));
				
				// With an empty image_attributes array no image is read and the story has no
				// thumbnail; with a non-empty one, data_map.image.content.small must exist or the
				// whole parse stops.
				if(imageAttributes.length() > 0){
					JSONObject jImages = dataMap.getJSONObject("image");
					
					JSONObject jImageContent = jImages.getJSONObject("content");
					if(jImageContent != null){
						JSONObject jSmall = jImageContent.getJSONObject("small");
						// Every "/api" in AppConfig.API_URL is replaced by "/" and the small URL
						// appended, so a base ending in /api with url img/s.jpg ends in
						// /img/s.jpg.
						story.setThumbnail(AppConfig.API_URL.replace("/api", "/") + jSmall.getString("url"));
					}
				}
				
				resultGroup.getStories().add(story);
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return resultGroups;
	}
	
	/**
	 * Linear search using equals, so ids must match exactly; returns null when no group has the
	 * id.
	 */
	public ResultGroup findGroup(String issueId, ArrayList<ResultGroup> resultGroups){
		for(ResultGroup resultGroupSaved : resultGroups){
			if(resultGroupSaved.getIssueId().equals(issueId)){
				return resultGroupSaved;
			}
		}
		
		return null;
	}
	
	/**
	 * Channel-level tags have their text read and dropped so they are not taken as item fields.
	 * Items are numbered from 0 in document order. Any failure while reading items is logged;
	 * list then holds the items parsed before it, and the file is not written.
	 */
	@SuppressLint("NewApi")
	public List<LatestNews> parseRss(String rssContent){
		List<LatestNews> list = new ArrayList<LatestNews>();   
		
		 try {
				XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
				XmlPullParser parser = parserFactory.newPullParser();
				
					// jRSS takes the shape {section: {stories: [...]}}, each story holding id,
					// title, body and order.
					JSONObject jRSS = new JSONObject();
					JSONArray jStories =  new JSONArray();
					JSONObject jSection = new JSONObject();
					
					JSONObject tempJSON;
				
				// getBytes uses the platform default charset, which is UTF-8 on Android, matching
				// the encoding given to the parser.
				parser.setInput(new ByteArrayInputStream(rssContent.getBytes()), "UTF-8");
				
				
				
				int eventType;
				try{
					int n = 0;
					while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT){
						if (eventType == XmlPullParser.START_TAG) {
					        String key = parser.getName();
					        if (key.equals("title")){
					        	parser.nextText();
								}else if (key.equals("link")){
									parser.nextText();
								}else if (key.equals("description")){
									parser.nextText();
								}else if (key.equals("language")){
									parser.nextText();
								}else if (key.equals("copyright")){
									parser.nextText();
								}else if (key.equals("pubDate")){
									parser.nextText();
								} 
								
								else if (key.equals("item")){
									// parseRssItem saves the LatestNews and adds it to list; its
									// JSON then gets order n, the same number the LatestNews got,
									// before n is incremented, so the third item has order 2 in
									// both.
									tempJSON = parseRssItem(parser, list, n);
									tempJSON.putOpt("order", n++);
									jStories.put(tempJSON);
								}
							}
					}	
					jSection.put("stories", jStories);
				jRSS.put("section", jSection);
				
					// The file is written only when at least one item was parsed, so an empty feed
					// leaves any file already written in place.
					if(list.size() > 0)
					FileUtils.writeFile(jRSS.toString(), ReaderApplication.getInstance().getStoragePath(),
							AppConstants.RSS_FILE_NAME);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}catch (XmlPullParserException e) {
				e.printStackTrace();
			}
		
		return list;
	}
	
	/**
	 * Reads the children of one <item> into a LatestNews and a JSON object holding id from guid,
	 * title, and body from description. Every child tag is read with nextText, which throws for a
	 * child that holds nested elements, and parseRss then stops reading the feed. When no
	 * enclosure or media:content gave an image, the first <img> in the description is used. The
	 * item is saved to the database and added to list before its JSON is returned.
	 */
	private JSONObject parseRssItem(XmlPullParser parser, List<LatestNews> list, int order) 
			throws IOException, JSONException, XmlPullParserException{
		JSONObject jObj = new JSONObject();
		
        // require throws unless the parser sits on an <item> start tag; parseRss calls this right
        // after meeting one.
        parser.require(XmlPullParser.START_TAG, null, "item");
         
        String value = "", bodyHTML = "";
        LatestNews latestNews = new LatestNews();
        
        latestNews.setOrder(order);
       
        // The loop stops at the first END_TAG it meets; since nextText consumes each child's own
        // end tag, that tag is </item>.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("link")) {
            	value = parser.nextText();
        	}else if (name.equals("guid")) {
        		
            	// Spaces in the guid become underscores, so "news 12 a" is stored as "news_12_a".
            	value = parser.nextText().replace(" ", "_");
            	latestNews.setId(value);
            	jObj.putOpt("id", latestNews.getId());
        	}else if (name.equals("author")) {
            	value = parser.nextText();
        	}else if (name.equals("category")) {
            	value = parser.nextText();
        	}else if (name.equals("title")) {
        		value = parser.nextText();
            	latestNews.setTitle(value);
            	jObj.putOpt("title", latestNews.getTitle());
        	}else if (name.equals("pubDate")) {
        		try{
        		value = parser.nextText();
        		// RSS dates use English day and month names
        		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
				Date date = format.parse(value);
				// The output uses the full month name, the day and the year, in the default
				// locale. A date that fails to parse is printed and leaves the published date
				// unset; the item is still kept.
				format = new SimpleDateFormat("MMMM dd yyyy"); 
				value = format.format(date);
				
				latestNews.setPublishedDate(value);
        		}catch(Exception ex){
        			ex.printStackTrace();
        		}
        	}else if (name.equals("description")) {
            	// bodyHTML keeps the description for the image fallback after the loop.
            	bodyHTML = value = parser.nextText();
            	jObj.putOpt("body", value);
        	}else if (name.equals("enclosure") || name.equals("media:content")) {
            	// The url attribute is read before nextText, which moves the parser past the tag.
            	value = parser.getAttributeValue(null, "url");
            	parser.nextText();
            	latestNews.setImageUrl(value);
        	}
        	else if (name.equals("comments")) {
            	value = parser.nextText();
            	Log.i("AAAA", value);
        	}else if (name.equals("dc:creator")) {
            	value = parser.nextText();
            	Log.i("AAAA", value);
        	}
        	else {
            	value = parser.nextText();
        		Log.i("AAAA", value);
            }
        }
        
        //no enclosure: take the first image from the description
        if(latestNews.getImageUrl() == null){
        	// bodyHTML stays "" when there was no description; parseImageSource then finds no
        	// "<img " and the image URL stays null.
        	parseImageSource(bodyHTML, latestNews);
        }
        	
    	ReaderApplication.database.saveLatestNews(latestNews);
    	list.add(latestNews);
        
        return jObj;
    }
	
	/**
	 * Takes the first "<img " and the first "src=" after it, then skips five characters past
	 * "src=" to pass the opening quote. It cuts at the next quote of the same kind as the opening
	 * one. For example, <p><img src="pics/a.jpg"></p> gives "pics/a.jpg". HTML without "<img "
	 * leaves the image URL unchanged.
	 */
	public void parseImageSource(String html, LatestNews latestNews){
		if(html.contains("<img ")){
			int index = html.indexOf("<img ");
			html = html.substring(index);
			// index is relative to the text that now starts at "<img ", so only a src= at or after
			// that tag is found, and other attributes may come before it.
			index = html.indexOf("src=");
			// the quote that opens the value also closes it
			String quote = html.substring(index+4, index+5);
			html = html.substring(index+5);
			
			index = html.indexOf(quote);
			html = html.substring(0, index);
			
			latestNews.setImageUrl(html);
		}
	}
	
	/**
	 * For each section in jSections, builds a Section with its stories, authors, images, related
	 * objects, ads and child ids, saves each story and then the section, and appends it to
	 * sections, which is returned. It also rebuilds a trimmed JSON copy of each section in the
	 * buffer fields, with story bodies removed and URLs passed through AppUtils.convertUrl, and
	 * sets it as the sectionJson. Missing order, stories, author, image or children_count throws
	 * to the caller, after earlier sections and stories are already saved.
	 */
	private ArrayList<Section> parseSections(ArrayList<Section> sections, JSONArray jSections, String issueId) throws JSONException{
		
		JSONArray jStories, jAds;
		JSONObject jStory, jAd;
		
		JSONObject jSection;
		JSONArray jChildrenArray;
		ArrayList<String> childIds;
		
		Story story;
		Section sectionHolder;	
		
		boolean hasChild;
			JSONObject jCoverImage;

			Ad ad;
			for(int i = 0; i < jSections.length(); i++){
				resetSectionBuffers();
				 jSection = jSections.getJSONObject(i);
				
				sectionHolder = new Section();
				// The raw JSON is captured before the URL conversions below change the input
				// objects, so it keeps the server's values.
				sectionHolder.setRawJson(jSection.toString());
				
				sectionHolder.setId(jSection.optString("id"));
				sectionHolder.setSectionName(jSection.optString("section_name"));
				sectionHolder.setDefaultIssueSection(jSection.optString("default_issue_section"));
				sectionHolder.setLandscapeView(jSection.optString("landscape_view"));
				sectionHolder.setPortraitView(jSection.optString("portrait_view"));
				sectionHolder.setTitleColor(jSection.optString("title_color"));
				sectionHolder.setDescription(jSection.optString("description"));
				sectionHolder.setDefaultLandscape(jSection.optString("default_landscape"));
				sectionHolder.setDefaultPortrait(jSection.optString("default_portrait"));
				sectionHolder.setType(jSection.optString("type"));
				
				sectionHolder.setParent(jSection.optString("parent"));
				sectionHolder.setOrder(Integer.parseInt(jSection.optString("order")));
				jCoverImage = jSection.optJSONObject("cover_image");
				if(jCoverImage != null){
					sectionHolder.setCoverPortrait(jCoverImage.optString("portrait"));
					sectionHolder.setCoverLandscape(jCoverImage.optString("landscape"));
				}
				sectionHolder.setCoverVideo(jSection.optString("cover_video"));
				
				jStories = jSection.getJSONArray("stories");
				ArrayList<Story> storiesHolder = new ArrayList<Story>();
				ArrayList<Author> authors;
				for(int j = 0; j < jStories.length(); j++){
					resetStoryBuffers();
					jStory = jStories.getJSONObject(j);
					
					story = new Story();
					// this.story is the same object as jStory, so the body removal and image
					// replacement below change the parsed input itself; setRawJson on the next
					// line still sees the original.
					this.story = jStory;
					
					story.setRawJson(jStory.toString());
					story.setId(jStory.optString("id"));
					story.setIssueId(issueId);
					story.setTitle(jStory.optString("title"));			
					story.setStrapLine(jStory.optString("strap_line"));
					story.setIntro(jStory.optString("intro"));
					story.setSubTitle(jStory.optString("sub_title"));
					story.setBody(jStory.optString("body"));
					story.setType(jStory.optString("type"));
					story.setOrder(jStory.optString("order"));
					story.setPdfPageIndex(jStory.optString("pdf_page_index"));
					story.setColor(jStory.optString("color"));
					story.setMainSectionId(jStory.optString("main_section_id"));
					story.setSectionName(sectionHolder.getSectionName());
					story.setSectionTitleColor(sectionHolder.getTitleColor());
					story.setThumbnail(jStory.optString("thumbnail"));
					story.setFolioNumbers(jStory.optString("folio_numbers"));
 					
					authors = new ArrayList<Author>();
					JSONArray jAuthors = jStory.getJSONArray("author");
					JSONObject jAuthor;
					Author author;
					for(int k = 0; k < jAuthors.length(); k++){
						jAuthor = jAuthors.getJSONObject(k);
						author = new Author();
						
						author.setRawJson(jAuthor.toString());
						author.setId(jAuthor.optString("id"));
						author.setName(jAuthor.optString("name"));
						author.setEmail(jAuthor.optString("email"));
						author.setDefault(jAuthor.optBoolean("is_default"));
						
						authors.add(author);
					}
					
					story.setAuthors(authors);
					
					ArrayList<EventSender> images = new ArrayList<EventSender>();
					EventSender image;
					JSONArray jImages = jStory.getJSONArray("image");
					
					for(int k = 0; k < jImages.length(); k++){
						image = new EventSender();
						
						this.image = jImages.getJSONObject(k);
						String imgUrl = this.image.optString("image_url");
						
						image.setRawJson(this.image.toString());
						image.setId(this.image.optString("id"));
						image.setName(this.image.optString("name"));
						image.setCaption(this.image.optString("caption"));
						image.setImageUrl(imgUrl);
						image.setPortrait(this.image.optBoolean("portrait"));
						image.setWidth(this.image.optString("width"));
						image.setHeight(this.image.optString("height"));
						image.setDefault(this.image.optBoolean("is_default"));
						
						images.add(image);
						
						// optString never returns null, so every image_url, even "", is converted
						// in the JSON, while the EventSender keeps the unconverted URL.
						if(imgUrl != null && !imgUrl.equals("")){
							this.image.put("image_url", AppUtils.convertUrl(imgUrl));
						}else if(imgUrl != null){
							this.image.put("image_url", AppUtils.convertUrl(imgUrl));
						}
						
						// These converted objects replace the story's own image array when the
						// body is dropped below.
						this.images.put(this.image);
					}
					story.setImages(images);
					
					//the body is kept on the Story object but dropped from the stored JSON
					if(this.story != null){
						this.story.remove("body");
						if(this.images != null){
							this.story.put("image", this.images);
						}
					}
					
					// relatedObjects here is the per-story field. The image, gallery and video
					// branches all add to this one instance.
					if(jStory.has("related_objects")){
						JSONObject jRelatedObjects = jStory.getJSONObject("related_objects");
						
						if(jRelatedObjects != null && jRelatedObjects.has("image")){
							JSONArray jRelatedImages = jRelatedObjects.getJSONArray("image");
							ArrayList<EventSender> relImages = new ArrayList<EventSender>();
							EventSender relImage;
							for(int k = 0; k < jRelatedImages.length(); k++){
								
								relImage = new EventSender();
								
												
								this.relatedImage = jRelatedImages.getJSONObject(k);
				
								relImage.setRawJson(this.relatedImage.toString());
								relImage.setId(this.relatedImage.optString("id"));
								relImage.setName(this.relatedImage.optString("name"));
								relImage.setCaption(this.relatedImage.optString("caption"));
								relImage.setImageUrl(this.relatedImage.optString("image_url"));
								relImage.setPortrait(this.relatedImage.optBoolean("portrait"));
								relImage.setWidth(this.relatedImage.optString("width"));
								relImage.setHeight(this.relatedImage.optString("height"));
								relImage.setDefault(this.relatedImage.optBoolean("is_default"));
								
								relImages.add(relImage);
								
								if(relImage.getImageUrl() != null && !relImage.getImageUrl().equals("")){
									
									this.relatedImage.put("image_url", AppUtils.convertUrl(relImage.getImageUrl()));
								}else if(relImage.getImageUrl() != null){
									this.relatedImage.put("image_url", AppUtils.convertUrl(relImage.getImageUrl()));
								}
								this.relatedImages.put(this.relatedImage);
							}
							
							
							if(this.relatedImages != null){
								relatedObjects.put("image", this.relatedImages);
							}
							
							
							
							story.setRelatedImages(relImages);
						}
						
						if(jRelatedObjects != null && jRelatedObjects.has("gallery")){
							// gallery is an array of arrays; entries that are not arrays are
							// skipped. Each inner array is copied with converted URLs, keeping the
							// nesting, while allImgs flattens them: [[a, b], [c]] gives allImgs a,
							// b, c and the JSON [[a', b'], [c']].
							JSONArray galleryWrapper = jRelatedObjects.optJSONArray("gallery");
							ArrayList<EventSender> allImgs = new ArrayList<EventSender>();
							JSONArray combineWrapper = new JSONArray();
							JSONArray smallArray;
							EventSender galleryImage;
							
							for(int k = 0; k < galleryWrapper.length(); k++){
								smallArray = galleryWrapper.optJSONArray(k);
								if(smallArray != null){
									int jlen = smallArray.length();
									JSONArray combineSmall = new JSONArray();
									
									for(int n = 0; n < jlen; n++){
										galleryImage = new EventSender();
										
										JSONObject jRelatedImage = smallArray.getJSONObject(n);
										
										galleryImage.setRawJson(jRelatedImage.toString());
										galleryImage.setId(jRelatedImage.optString("id"));
										galleryImage.setName(jRelatedImage.optString("name"));
										galleryImage.setCaption(jRelatedImage.optString("caption"));
										galleryImage.setImageUrl(jRelatedImage.optString("image_url"));
										galleryImage.setPortrait(jRelatedImage.optBoolean("portrait"));
										galleryImage.setWidth(jRelatedImage.optString("width"));
										galleryImage.setHeight(jRelatedImage.optString("height"));
										galleryImage.setDefault(jRelatedImage.optBoolean("is_default"));
										
										allImgs.add(galleryImage);
										if(galleryImage.getImageUrl() != null && !galleryImage.getImageUrl().equals("")){
											jRelatedImage.put("image_url", AppUtils.convertUrl(galleryImage.getImageUrl()));
										}else if(galleryImage.getImageUrl() != null){
											jRelatedImage.put("image_url", AppUtils.convertUrl(galleryImage.getImageUrl()));
										}
										combineSmall.put(jRelatedImage);
									}
									
									combineWrapper.put(combineSmall);
								}
							}
							
							
							if(combineWrapper != null){
								relatedObjects.put("gallery", combineWrapper);
							}
							
							story.setGalleryImages(allImgs);
							
							// Put by reference, so the video array added below still shows in the
							// stored story. Without a gallery, the story JSON keeps its own
							// related_objects, whose image and video entries were already
							// converted in place.
							if(this.story != null){
								this.story.put("related_objects", relatedObjects);
							}
						}
						
						if(jRelatedObjects != null && jRelatedObjects.has("video")){
							JSONArray jVideos = jRelatedObjects.getJSONArray("video");
							JSONObject jInnerVideo;
							
							ArrayList<Video> videos = new ArrayList<Video>();
							Video video;
							for(int k = 0; k < jVideos.length(); k++){
								video = new Video();
								jInnerVideo = jVideos.getJSONObject(k);
								// relatedVideo is the input object itself, so the converted url is
								// written into the story's own related_objects too.
								relatedVideo = jInnerVideo;
								
								video.setId(jInnerVideo.optString("id"));
								video.setName(jInnerVideo.optString("name"));
								video.setUrl(jInnerVideo.optString("url"));
								
								if(video.getUrl() != null && !video.getUrl().equals("")){
									relatedVideo.put("url", AppUtils.convertUrl(video.getUrl()));
								}else if(video.getUrl() != null){
									relatedVideo.put("url", AppUtils.convertUrl(video.getUrl()));
								}
								
								videos.add(video);
								this.videos.put(relatedVideo);
							}
							
							
							if(this.videos != null){
								relatedObjects.put("video", this.videos);
							}
							
							
							story.setVideos(videos);
						}
					}else{
						// A story without related_objects gets the empty relatedImages buffer as
						// its related_objects value.
						this.story.put("related_objects", relatedImages);
					}
					
					// Collects every trimmed story of the current section for the section JSON
					// built after the ads.
					this.stories.put(this.story);
					
					storiesHolder.add(story);
					
					// Each story is saved as soon as it is built, with its section id and name.
					ReaderApplication.database.saveStory(story, issueId, sectionHolder.getId(), sectionHolder.getSectionName());
				
				}
				
				//sections without an "ads" array are skipped
				try{
				jAds = jSection.getJSONArray("ads");
				ArrayList<Ad> adHolder = new ArrayList<Ad>();
				for(int j = 0; j < jAds.length(); j++){
					
					jAd = jAds.getJSONObject(j);
					ad = new Ad();
					ad.setId(jAd.optString("id"));
					
					ad.setRelativeRemoteId(jAd.optString("relative_remote_id"));
					ad.setRelativeObjectId(jAd.optString("relative_object_id"));
					ad.setPosition(jAd.optString("position"));
					// A non-numeric priority ends the ad loop through the catch below; the ads
					// saved before it stay saved, but the section gets no ad list.
					ad.setPriority(Integer.parseInt(jAd.optString("priority")));
					ad.setFileUrl(jAd.optString("file_url"));
					ad.setChecksum(jAd.optString("checksum"));
					ad.setClickthroughUrl(jAd.optString("clickthrough_url"));
					ad.setIssueId(issueId);
					adHolder.add(ad);
					//every section saves its ads; a stored ad keeps the flag it was first saved with
					ReaderApplication.database.saveAdvertise(ad, true);
					ReaderApplication.database.saveAdvertise(ad, false);
				}
				
				if(adHolder != null){
					sectionHolder.setAds(adHolder);
				}
				}catch(Exception ex){
				}
				
				// getInt throws when children_count is missing, which ends the whole parse; a
				// count of 0 or less skips reading children.
				hasChild = jSection.getInt("children_count") > 0;
				if(hasChild){
					jChildrenArray = jSection.getJSONArray("children");
					
					if(jChildrenArray != null){
						childIds = new ArrayList<String>();
						String childId;
						for(int k = 0; k < jChildrenArray.length(); k++){
							childId = jChildrenArray.optString(k, null);
							if(childId != null)			
								childIds.add(childId);
						}
						sectionHolder.setChildIds(childIds);
					}
					
				}
				if(this.stories != null){
				// The trimmed section carries only the keys listed here; type and cover_video, for
				// instance, are left out.
				this.section.put("stories", this.stories);
				
				this.section.put("description", jSection.optString("description"));
				this.section.put("id", jSection.optString("id"));
				this.section.put("portrait_view", jSection.optString("portrait_view"));
				this.section.put("order", jSection.optString("order"));
				this.section.put("landscape_view", jSection.optString("landscape_view"));
				this.section.put("section_name", jSection.optString("section_name"));
				this.section.put("default_issue_section", jSection.optString("default_issue_section"));
				this.section.put("default_landscape", jSection.optString("default_landscape"));
				this.section.put("default_portrait", jSection.optString("default_portrait"));
				this.section.put("title_color", jSection.optString("title_color"));
				this.section.put("landscape_view", jSection.optString("landscape_view"));
				this.section.put("parent", jSection.optString("parent"));
				this.section.put("children", jSection.optJSONArray("children"));
				jCoverImage = jSection.optJSONObject("cover_image");
				if(jCoverImage != null){
					String portrait, landscape;
					portrait = jCoverImage.optString("portrait");
					landscape = jCoverImage.optString("landscape");
					// The covers are converted in the input object itself, and that same object is
					// placed in the section JSON.
					jCoverImage.put("portrait", AppUtils.convertUrl(portrait));
					jCoverImage.put("landscape", AppUtils.convertUrl(landscape));
					
					this.section.put("cover_image", jCoverImage);
				}
				
				// sectionWrapper has the shape {section: {...}}; the next section gets a fresh
				// wrapper from resetSectionBuffers at the top of the loop.
				this.sectionWrapper.put("section", this.section);
				sectionHolder.setSectionJson(this.sectionWrapper);
				
				sectionHolder.setStories(storiesHolder);
				
				sections.add(sectionHolder);
				
				ReaderApplication.database.saveSection(sectionHolder, issueId, sectionHolder.getId(), sectionHolder.getSectionName());
				}
			}
			
			return sections;
		}
	
}
