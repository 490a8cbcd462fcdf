package net.melvono.kamuy.provider;

import android.content.Context;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import net.melvono.kamuy.Constants.MangaStatus;
import net.melvono.kamuy.Constants.Source;
import net.melvono.kamuy.Constants.Type;
import net.melvono.kamuy.DbManager;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.bean.KeyValuePair;
import net.melvono.kamuy.bean.LibraryMangaDetailBean;
import net.melvono.kamuy.bean.MangaBean;
import net.melvono.kamuy.bean.ReviewBean;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.helper.HttpConnection;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

import unnamed.HttpRequestHelper;

public class MyAnimeListProvider {
	
	/**
	 * Fetches the details page, follows its first "/userrecs" link, and builds one MangaBean per
	 * recommendation table. It returns an empty list if either page is not 200 or no such link
	 * exists.
	 */
	public static ArrayList<MangaBean> getMangaRecommendations(Context context, String detailsPageUrl) throws IOException {
		ArrayList<MangaBean> recommendations = new ArrayList<>(50);
		Connection.Response response = HttpRequestHelper.execute((HttpConnection) Jsoup.connect(detailsPageUrl), "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0", Integer.MAX_VALUE);
		if (response.statusCode() == 200) {
			String recommendationsPageUrl = null;
			Elements recommendationsPageLink = response.parse().select("a[href*=/userrecs]");
			if (!recommendationsPageLink.isEmpty()) {
				URL baseUrl = null;
				try {
					baseUrl = new URL(detailsPageUrl);
				} catch (Exception e) {
					e.getMessage();
				}
				// A relative href is resolved against the details page URL, so
				// "/manga/1/x/userrecs" becomes absolute on the same host.
				recommendationsPageUrl = new URL(baseUrl, recommendationsPageLink.first().attr("href")).toExternalForm();
			}
			if (recommendationsPageUrl != null) {
				response = HttpRequestHelper.execute((HttpConnection) Jsoup.connect(recommendationsPageUrl), "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0", Integer.MAX_VALUE);
			}
			// Without the link, response still holds the details page, so the null check keeps
			// that page from being parsed as recommendations.
			if (recommendationsPageUrl != null && response.statusCode() == 200) {
				Document recommendationsPage = response.parse();
				URL baseUrl = null;
				try {
					baseUrl = new URL(recommendationsPage.baseUri());
				} catch (Exception e) {
					e.getMessage();
				}
				DbManager dbManager = new DbManager(context);
				try {
					dbManager.open();
				} catch (Exception e) {
					e.getMessage();
					// A null dbManager means "no library lookup". Items are still listed, just
					// marked as not in the collection.
					dbManager = null;
				}
				Elements recommendationNodes = recommendationsPage.select("div#content div.borderClass > table");
				for (Element recommendationNode : recommendationNodes) {
					String seriesCoverUrl = null;
					Elements seriesCoverUrlNode = recommendationNode.select("div.picSurround > a > img");
					if (!seriesCoverUrlNode.isEmpty()) {
						seriesCoverUrl = cleanImageUrl(seriesCoverUrlNode.first().attr("data-src"));
					}
					String seriesUrl = null;
					String seriesTitle = null;
					String seriesId = null;
					Elements seriesUrlNode = recommendationNode.select("a:has(strong)");
					if (!seriesUrlNode.isEmpty()) {
						seriesUrl = seriesUrlNode.first().attr("href");
						seriesTitle = seriesUrlNode.first().text().trim();
						if (baseUrl != null) {
							seriesUrl = new URL(baseUrl, seriesUrl).toExternalForm();
							// The id is only taken from the resolved absolute URL. If the base URI
							// cannot be parsed, seriesId stays null and the item is dropped below.
							seriesId = Utils.getUrlPart(seriesUrl, 3);
						}
					}
					// Defaults to 1 when the button is missing or its text is not an integer.
					int seriesRecommended = 1;
					Elements seriesRecommendedNode = recommendationNode.select("a.js-similar-recommendations-button > strong");
					if (!seriesRecommendedNode.isEmpty()) {
						try {
							// The bold number is incremented by one, so a button showing "3"
							// stores 4.
							seriesRecommended = Integer.parseInt(seriesRecommendedNode.first().ownText()) + 1;
						} catch (Exception e) {
							e.getMessage();
						}
					}
					boolean inUserCollection = false;
					MangaStatus userCollectionStatus = null;
					if (dbManager != null && seriesId != null) {
						LibraryMangaDetailBean libraryMangaDetails = dbManager.getLibraryMangaDetail(Source.MY_ANIME_LIST, seriesId);
						inUserCollection = (libraryMangaDetails != null ? true : false);
						userCollectionStatus = (inUserCollection ? libraryMangaDetails.status : null);
					}
					if (seriesId != null) {
						MangaBean recommendation = new MangaBean(Source.MY_ANIME_LIST, seriesId, seriesTitle, null, seriesUrl, seriesCoverUrl, null, null, inUserCollection);
						recommendation.status = userCollectionStatus;
						// volumeCount carries this recommendation count, not a volume total.
						recommendation.volumeCount = seriesRecommended;
						recommendations.add(recommendation);
					}
				}
				// Close only what was actually opened. A failed open has already nulled dbManager.
				if (dbManager != null && dbManager.isOpen()) {
					dbManager.close();
				}
			}
		}
		return recommendations;
	}
	
	@SuppressWarnings("rawtypes")
	public static ArrayList getMangaRelated(Context context, String detailsPageUrl) throws IOException {
		ArrayList related = new ArrayList(50);
		Connection.Response response = HttpRequestHelper.execute((HttpConnection) Jsoup.connect(detailsPageUrl), "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0", Integer.MAX_VALUE);
		if (response.statusCode() == 200) {
			Document detailsPage = response.parse();
			URL baseUrl = null;
			try {
				baseUrl = new URL(detailsPage.baseUri());
			} catch (Exception e) {
				e.getMessage();
			}
			DbManager dbManager = new DbManager(context);
			try {
				dbManager.open();
			} catch (Exception e) {
				e.getMessage();
				dbManager = null;
			}
			Elements relatedNodes = detailsPage.select(".anime_detail_related_anime a[href]");
			for (Element relatedNode : relatedNodes) {
				String seriesUrl = relatedNode.attr("href");
				String seriesTitle = relatedNode.ownText().trim();
				// Each link has its own try, so one failing detail fetch or parse skips only that
				// entry.
				try {
					if (baseUrl != null) {
						seriesUrl = new URL(baseUrl, seriesUrl).toExternalForm();
						// Related anime and other non-manga links are skipped by checking this
						// path part.
						if ("manga".equalsIgnoreCase(Utils.getUrlPart(seriesUrl, 2))) {
							String seriesId = Utils.getUrlPart(seriesUrl, 3);
							boolean inUserCollection = false;
							MangaStatus userCollectionStatus = null;
							MangaBean seriesDetails = null;
							if (seriesId != null) {
								// This runs once per related manga link, so N related titles cost
								// N extra detail lookups.
								seriesDetails = getMangaDetail(context, seriesId, seriesUrl);
								if (dbManager != null) {
									LibraryMangaDetailBean libraryMangaDetails = dbManager.getLibraryMangaDetail(Source.MY_ANIME_LIST, seriesId);
									inUserCollection = (libraryMangaDetails != null ? true : false);
									userCollectionStatus = (inUserCollection ? libraryMangaDetails.status : null);
								}
								MangaBean relatedMangaItem = new MangaBean(Source.MY_ANIME_LIST, seriesId, seriesTitle,
										seriesDetails.chapterCount, seriesUrl,
										seriesDetails.coverUrl,
										seriesDetails.rating,
										seriesDetails.summary,
										inUserCollection);
								relatedMangaItem.status = userCollectionStatus;
								relatedMangaItem.genres = seriesDetails.genres;
								related.add(relatedMangaItem);
							}
						}
					}
				} catch (Exception e) {
					e.getMessage();
				}
			}
			if (dbManager != null && dbManager.isOpen()) {
				dbManager.close();
			}
		}
		return related;
	}
	
	/**
	 * Fetches the details page, follows the "/reviews" tab link, and collects reviews that have
	 * both a reviewer name and text.
	 */
	public static ArrayList<ReviewBean> getMangaReviews(String detailsPageUrl) throws IOException {
		ArrayList<ReviewBean> reviews = new ArrayList<>(50);
		Connection.Response response = HttpRequestHelper.execute((HttpConnection) Jsoup.connect(detailsPageUrl), "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0", Integer.MAX_VALUE);
		if (response.statusCode() == 200) {
			String reviewsPageUrl = null;
			Elements reviewsPageLink = response.parse().select("div#horiznav_nav > ul > li > a[href*=/reviews]");
			if (!reviewsPageLink.isEmpty()) {
				URL baseUrl = new URL(detailsPageUrl);
				reviewsPageUrl = new URL(baseUrl, reviewsPageLink.first().attr("href")).toExternalForm();
			}
			if (reviewsPageUrl != null) {
				response = HttpRequestHelper.execute((HttpConnection) Jsoup.connect(reviewsPageUrl), "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0", Integer.MAX_VALUE);
			}
			if (reviewsPageUrl != null && response.statusCode() == 200) {
				Document reviewsPage = response.parse();
				URL baseUrl = null;
				try {
					baseUrl = new URL(reviewsPage.baseUri());
				} catch (Exception e) {
					e.getMessage();
				}
				Elements reviewNodes = reviewsPage.select("div.borderDark:has(div.textReadability)");
				for (Element reviewNode : reviewNodes) {
					String reviewerAvatarUrl = null;
					Elements reviewerAvatarUrlNode = reviewNode.select("div.picSurround img");
					if (!reviewerAvatarUrlNode.isEmpty()) {
						reviewerAvatarUrl = reviewerAvatarUrlNode.first().attr("src");
						// Turns a thumbnail path into the full-size image, e.g.
						// ".../thumbs/42_thumb.jpg" becomes ".../42.jpg".
						reviewerAvatarUrl = reviewerAvatarUrl.replace("/thumbs/", "/");
						reviewerAvatarUrl = reviewerAvatarUrl.replace("_thumb.", ".");
					}
					String reviewerName = null;
					Integer reviewHelpfulness = null;
					Elements reviewerNode = reviewNode.select("div.spaceit table td > a");
					if (!reviewerNode.isEmpty()) {
						reviewerName = reviewerNode.first().ownText();
						Elements reviewHelpfulCountNode = reviewerNode.first().parent().select("div > strong > span[id]");
						if (!reviewHelpfulCountNode.isEmpty()) {
							try {
								reviewHelpfulness = Integer.valueOf(reviewHelpfulCountNode.first().ownText().trim());
							} catch (Exception e) {
								e.getMessage();
							}
						}
					}
					Double reviewRating = null;
					ArrayList<Element> reviewInfoNodes = reviewNode.select("div.spaceit > div > table tr > td > strong");
					// The rating is the second bold cell, so at least two are required.
					if (!reviewInfoNodes.isEmpty() && reviewInfoNodes.size() >= 2) {
						try {
							reviewRating = Double.valueOf(reviewInfoNodes.get(1).text().trim());
						} catch (Exception e) {
							e.getMessage();
						}
					}
					String reviewText = null;
					Elements reviewTextNode = reviewNode.select("div.textReadability");
					if (!reviewTextNode.isEmpty()) {
						StringBuilder builder = new StringBuilder(1000);
						if (reviewTextNode.first().textNodes() != null) {
							for (TextNode textNode : reviewTextNode.first().textNodes()) {
								// Newlines go only between non-empty text nodes, never before the
								// first. Blank nodes add nothing after trimming.
								if (builder.length() > 0 && textNode.text().trim().length() > 0) {
									builder.append('\n');
								}
								builder.append(textNode.text().trim());
							}
						}
						// The text in span[id] is appended after a single space, with each
						// non-empty node ending in a newline.
						Elements reviewPlusNode = reviewTextNode.first().select("span[id]");
						if (!reviewPlusNode.isEmpty() && reviewPlusNode.first().textNodes() != null) {
							builder.append(' ');
							for (TextNode textNode : reviewPlusNode.first().textNodes()) {
								if (textNode.text().trim().length() > 0) {
									builder.append(textNode.text().trim());
									builder.append('\n');
								}
							}
						}
						reviewText = builder.toString();
					}
					// Reviews missing a name or a text block are dropped. Rating, helpfulness and
					// avatar may stay null.
					if (reviewerName != null && reviewText != null) {
						ReviewBean review = new ReviewBean(Source.MY_ANIME_LIST, reviewerName, reviewText);
						review.seriesId = reviewerName;
						review.score = reviewRating;
						review.likeCount = reviewHelpfulness;
						review.text = reviewerAvatarUrl;
						reviews.add(review);
					}
				}
			}
		}
		return reviews;
	}
	
	/**
	 * Returns option lists keyed "type", "score", "status", "magazine" and "genre", reading the
	 * database cache first. With a null context, neither the cache nor the network is used and the
	 * map is empty.
	 */
	public static HashMap<String, ArrayList<KeyValuePair>> getMangaSearchCriteria(Context context) throws IOException {
		HashMap<String, ArrayList<KeyValuePair>> searchCriteria = new HashMap<>(5);
		
		/*
		 *  get search criteria cached in database
		 */
		
		if (context != null) {
			DbManager dbManager = new DbManager(context);
			try {
				dbManager.open();
				// If the open or read throws, searchCriteria keeps the empty map, which forces the
				// network fetch below.
				searchCriteria = dbManager.getSearchCriteria(Source.MY_ANIME_LIST, Type.MANGA);
			} catch (Exception e) {
				e.getMessage();
			} finally {
				if (dbManager.isOpen()) {
					try {
						dbManager.close();
					} catch (Exception ignore) {}
				}
			}
		}
		
		/*
		 *  fetch search criteria from source, if not found in database
		 */
		
		if (context != null && (!searchCriteria.containsKey("type") || !searchCriteria.containsKey("score") || !searchCriteria.containsKey("status") || !searchCriteria.containsKey("magazine") || !searchCriteria.containsKey("genre"))) {
			Connection.Response response = HttpRequestHelper.execute((HttpConnection) Jsoup.connect("https://myanimelist.net/manga.php"), "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0", Integer.MAX_VALUE);
			if (response.statusCode() == 200) {
				Document advancedSearchPage = response.parse();
				ArrayList<KeyValuePair> searchCriteria_Type = new ArrayList<>(10);
				ArrayList<KeyValuePair> searchCriteria_Score = new ArrayList<>(10);
				ArrayList<KeyValuePair> searchCriteria_Status = new ArrayList<>(10);
				ArrayList<KeyValuePair> searchCriteria_Magazine = new ArrayList<>(10);
				ArrayList<KeyValuePair> searchCriteria_Genre = new ArrayList<>(10);
				ArrayList<Element> itemNodes;
				
				itemNodes = advancedSearchPage.select("select#filterByType > option");
				// A select with one option or none yields an empty list for that key. The key is
				// still stored.
				if (!itemNodes.isEmpty() && itemNodes.size() > 1) {
					for (Element itemNode : itemNodes) {
						String itemValue = itemNode.attr("value");
						String itemText = itemNode.ownText().trim();
						searchCriteria_Type.add(new KeyValuePair(itemValue, itemText));
					}
				}
				itemNodes = advancedSearchPage.select("select#score > option");
				if (!itemNodes.isEmpty() && itemNodes.size() > 1) {
					for (Element itemNode : itemNodes) {
						String itemValue = itemNode.attr("value");
						String itemText = itemNode.ownText().trim();
						searchCriteria_Score.add(new KeyValuePair(itemValue, itemText));
					}
				}
				itemNodes = advancedSearchPage.select("select#status > option");
				if (!itemNodes.isEmpty() && itemNodes.size() > 1) {
					for (Element itemNode : itemNodes) {
						String itemValue = itemNode.attr("value");
						String itemText = itemNode.ownText().trim();
						searchCriteria_Status.add(new KeyValuePair(itemValue, itemText));
					}
				}
				itemNodes = advancedSearchPage.select("select#mid > option");
				if (!itemNodes.isEmpty() && itemNodes.size() > 1) {
					for (Element itemNode : itemNodes) {
						String itemValue = itemNode.attr("value");
						String itemText = itemNode.ownText().trim();
						searchCriteria_Magazine.add(new KeyValuePair(itemValue, itemText));
					}
				}
				itemNodes = advancedSearchPage.select("input[name=genre[]]");
				if (!itemNodes.isEmpty() && itemNodes.size() > 1) {
					for (Element itemNode : itemNodes) {
						String itemValue = itemNode.attr("value");
						String itemText = null;
						// A genre checkbox is kept only if it has a following element to supply
						// its label text.
						if (itemNode.nextElementSibling() != null) {
							itemText = itemNode.nextElementSibling().ownText().trim();
						}
						if (itemValue != null && itemText != null) {
							searchCriteria_Genre.add(new KeyValuePair(itemValue, itemText));
						}
					}
				}
				
				// Clearing first means the result holds only freshly scraped lists, never a mix
				// with partial cache entries.
				searchCriteria.clear();
				searchCriteria.put("type", searchCriteria_Type);
				searchCriteria.put("score", searchCriteria_Score);
				searchCriteria.put("status", searchCriteria_Status);
				searchCriteria.put("magazine", searchCriteria_Magazine);
				searchCriteria.put("genre", searchCriteria_Genre);
				
				DbManager dbManager = new DbManager(context);
				try {
					dbManager.open();
					// The transaction makes the cache write all-or-nothing. If
					// populateSearchCriteria throws, endTransaction runs without
					// setTransactionSuccessful, so nothing is committed.
					dbManager.database.beginTransaction();
					dbManager.populateSearchCriteria(Source.MY_ANIME_LIST, Type.MANGA, searchCriteria);
					dbManager.database.setTransactionSuccessful();
				} catch (Exception e) {
					e.getMessage();
				} finally {
					// endTransaction must run before close and only on an open database. Any
					// exception from either call is swallowed, and the scraped map is still
					// returned.
					if (dbManager.isOpen()) {
						try {
							dbManager.database.endTransaction();
							dbManager.close();
						} catch (Exception ignore) {}
					}
				}
			}
		}
		
		return searchCriteria;
	}
	
}
