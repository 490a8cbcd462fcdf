package net.melvono.kamuy.provider;

import android.content.Context;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.DbManager;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.bean.AnimeBean;
import net.melvono.kamuy.bean.AnimeDetailBean;
import net.melvono.kamuy.bean.AnimeHistoryBean;
import net.melvono.kamuy.bean.LibraryAnimeDetailBean;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.helper.HttpConnection;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unnamed.HttpRequestHelper;

public class MyAnimeListProvider {

	/**
	 * Returns null when the page answers with anything but 200; otherwise every field that cannot
	 * be found stays null on the returned bean.
	 */
	public static AnimeDetailBean getAnimeDetail(Context context, String id, String url) throws IOException {
		AnimeDetailBean bean = null;

		HttpConnection httpConnection = (HttpConnection) Jsoup.connect(url);
		httpConnection.userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0");
		// A timeout of 20000 ms is 20 seconds, and a max body size of Integer.MAX_VALUE keeps
		// Jsoup from cutting long detail pages short.
		Connection.Response response = httpConnection.timeout(20000).maxBodySize(Integer.MAX_VALUE).execute();
		if (response.statusCode() == 200) {
			Document d = response.parse();

			Elements titleElements = d.select("h1 > span[itemprop=name]");
			String t = !titleElements.isEmpty() ? titleElements.first().ownText() : null;

			String a = null;
			Elements alternativeTitlesHeaders = d.select("h2:containsOwn(Alternative Titles)");
			if (!alternativeTitlesHeaders.isEmpty()) {
				Element h = alternativeTitlesHeaders.first().nextElementSibling();
				// The header's section ends at the first sibling that is not a div.
				while ((h != null) && h.tag.tagName.equalsIgnoreCase("div")) {
					if (a == null) {
						a = h.ownText();
					} else {
						a = HttpRequestHelper.joinWith(a, ", ").append(h.ownText()).toString();
					}
					h = h.nextElementSibling();
				}
			}

			String y = null;
			Integer e = null;
			String s = null;
			String ag = null;
			String sm = null;
			String lr = null;
			String dr = null;
			String r = null;
			String di = null;
			String s2 = null;
			String ai = null;
			String p = null;
			ArrayList<String> ge = null;

			Elements informationHeaders = d.select("h2:containsOwn(Information)");
			if (!informationHeaders.isEmpty()) {
				Element h = informationHeaders.first().nextElementSibling();
				while ((h != null) && h.tag.tagName.equalsIgnoreCase("div")) {
					Elements spans = h.select("span");
					if (!spans.isEmpty()) {
						String t2 = spans.first().ownText();
						if (t2 != null) {
							if (t2.startsWith("Type")) {
								Elements as = h.select("a");
								if (!as.isEmpty()) {
									y = HttpRequestHelper.joinText(as);
								}
							} else if (t2.startsWith("Episodes")) {
								try {
									// A non-numeric count such as "Unknown" leaves e null.
									e = Integer.valueOf(h.ownText().trim());
								} catch (Exception ignore) {
								}
							} else if (t2.startsWith("Status")) {
								s = h.ownText().trim();
							} else if (t2.startsWith("Aired")) {
								ag = h.ownText().trim();
							} else if (t2.startsWith("Premiered")) {
								Elements as = h.select("a");
								if (!as.isEmpty()) {
									sm = HttpRequestHelper.joinText(as);
								}
							} else if (t2.startsWith("Broadcast")) {
								lr = h.ownText().trim();
							} else if (t2.startsWith("Producers")) {
								Elements as = h.select("a");
								for (Element el : as) {
									if (dr == null) {
										dr = el.ownText().trim();
									} else {
										dr = HttpRequestHelper.joinWith(dr, ", ").append(el.ownText().trim()).toString();
									}
								}
								// The producers are joined before this test, so the placeholder is
								// dropped only when it is the single entry.
								if ("add some".equalsIgnoreCase(dr)) {
									dr = null;
								}
							} else if (t2.startsWith("Licensors")) {
								Elements as = h.select("a");
								if (!as.isEmpty()) {
									r = HttpRequestHelper.joinText(as);
								}
								if ("add some".equalsIgnoreCase(r)) {
									r = null;
								}
							} else if (t2.startsWith("Studios")) {
								Elements as = h.select("a");
								if (!as.isEmpty()) {
									di = HttpRequestHelper.joinText(as);
								}
								if ("add some".equalsIgnoreCase(di)) {
									di = null;
								}
							} else if (t2.startsWith("Source")) {
								s2 = h.ownText().trim();
							} else if (t2.startsWith("Genres")) {
								Elements as = h.select("a");
								ArrayList<String> gelist = new ArrayList<>(as.size());
								for (Element el : as) {
									gelist.add(el.ownText().trim());
								}
								// Only a list made of just the placeholder is cleared; the
								// placeholder mixed in with real genres is kept.
								ge = ((gelist.size() == 1) && "add some".equalsIgnoreCase(gelist.get(0))) ? null : gelist;
							} else if (t2.startsWith("Duration")) {
								ai = h.ownText().trim();
							} else if (t2.startsWith("Rating")) {
								p = h.ownText().trim();
							}
						}
					}

					h = h.nextElementSibling();
				}
			}

			String bp = null;
			String bpr = null;
			String bpm = null;
			String bf = null;
			Float bs = null;
			Elements statsHeaders = d.select("h2:containsOwn(Statistics)");
			if (!statsHeaders.isEmpty()) {
				Element h = statsHeaders.first().nextElementSibling();
				while ((h != null) && h.tag.tagName.equalsIgnoreCase("div")) {
					Elements spans = h.select("span");
					if (!spans.isEmpty()) {
						// The label is matched against the text of all spans joined together, so
						// the test is a prefix check.
						String t2 = HttpRequestHelper.joinText(spans);
						if (t2 != null) {
							if (t2.startsWith("Score")) {
								Elements sp01 = h.select("span[itemprop=ratingValue]");
								if (!sp01.isEmpty()) {
									try {
										bs = Float.valueOf(sp01.first().ownText().trim());
									} catch (Exception ignore) {
									}
								}
							} else if (t2.startsWith("Ranked")) {
								// "#123" becomes "123".
								bp = h.ownText().trim().replaceAll("#", "");
							} else if (t2.startsWith("Popularity")) {
								bpr = h.ownText().trim().replaceAll("#", "");
							} else if (t2.startsWith("Members")) {
								// "1,234,567" becomes "1234567"; the value stays a String.
								bpm = h.ownText().trim().replaceAll(",", "");
							} else if (t2.startsWith("Favorites")) {
								bf = h.ownText().trim().replaceAll(",", "");
							}
						}
					}

					h = h.nextElementSibling();
				}
			}

			String sy = null;
			Elements synopsisElements = d.select("span[itemprop=description]");
			if (!synopsisElements.isEmpty()) {
				sy = synopsisElements.first().ownText().trim().replaceAll("<br>", "\n");
			}

			String i = null;
			Elements imgElements = d.select("img.ac");
			if (!imgElements.isEmpty()) {
				Element img = imgElements.first();
				// data-src is preferred when present, and absUrl turns a relative path into a full
				// URL.
				i = img.absUrl(!img.hasAttr("data-src") ? "src" : "data-src").trim(); // Absolute URL
			}

			ArrayList<String> obs = null;
			Elements obElements = d.select("div.di-t > div.di-tc:has(h2:containsOwn(opening)) span.theme-song");
			if (!obElements.isEmpty()) {
				obs = new ArrayList<>(obElements.size());
				for (Element obEl : obElements) {
					obs.add(obEl.ownText().trim());
				}
			}

			ArrayList<String> ebs = null;
			Elements ebElements = d.select("div.di-t > div.di-tc:has(h2:containsOwn(ending)) span.theme-song");
			if (!ebElements.isEmpty()) {
				ebs = new ArrayList<>(ebElements.size());
				for (Element ebEl : ebElements) {
					ebs.add(ebEl.ownText().trim());
				}
			}

			Elements videoLinks = d.select("a[href$=/video]");
			// Without a video link, the detail page URL itself is used as the bean's URL.
			String v = url;
			String pv = null;
			if (!videoLinks.isEmpty()) {
				v = videoLinks.first().attr("href");
				try {
					// The href is resolved against the document's final location. If resolving or
					// fetching fails, pv stays null and v holds whatever was reached so far,
					// either the raw href or the absolute URL.
					URL base = new URL(d.location);
					URL absolutev = new URL(base, v);
					v = absolutev.toExternalForm();

					HttpConnection videoConnection = (HttpConnection) Jsoup.connect(v);
					videoConnection.userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0");
					Document page = videoConnection.timeout(20000).maxBodySize(Integer.MAX_VALUE).get();
					// From here on d is the video page, so the own-list link search further down
					// runs on that page rather than on the detail page.
					d = page; /* Set to use page elements after */

					Elements pvElements = d.select("div.promotional-video > section > div > a[href*=youtube]");
					if (!pvElements.isEmpty()) {
						// When several promotional links match, the last one wins.
						pv = pvElements.last().attr("href");
					}
				} catch (Exception e2) {
					e2.getMessage();
				}
			}

			bean = new AnimeDetailBean(Constants.Source.MY_ANIME_LIST, id, t, e, v, i, bs, y, false);
			bean.alternativeTitles = a;
			bean.airingStatus = s;
			bean.aired = ag;
			bean.premiered = sm;
			bean.broadcast = lr;
			bean.producers = dr;
			bean.licensors = r;
			bean.studios = di;
			bean.sourceMaterial = s2;
			bean.genres = ge;
			bean.duration = ai;
			bean.rating = p;
			bean.ranked = bp;
			bean.popularity = bpr;
			bean.members = bpm;
			bean.favorites = bf;
			bean.synopsis = sy;
			bean.openingThemes = obs;
			bean.endingThemes = ebs;
			bean.promotionalVideoUrl = pv;

			/* Add specific details in user library */
			if (context != null) {
				DbManager dbManager = new DbManager(context);
				try {
					dbManager.open();
					LibraryAnimeDetailBean libraryAnimeDetailBean =
							dbManager.getLibraryAnimeDetail(Constants.Source.MY_ANIME_LIST, id);
					if (libraryAnimeDetailBean != null) {
						bean.status = libraryAnimeDetailBean.status;
						bean.progress = libraryAnimeDetailBean.progress;
						bean.userScore = libraryAnimeDetailBean.userScore;
						bean.inLibrary = true;

						bean.startDate = libraryAnimeDetailBean.startDate;
						bean.finishDate = libraryAnimeDetailBean.finishDate;

						bean.tags = libraryAnimeDetailBean.tags;
					}

					/* Search linked status for sync */
					bean.sync = dbManager.findSync(Constants.Source.MY_ANIME_LIST, Constants.Type.ANIME, id);
				} catch (Exception e2) {
					e2.getMessage();
				} finally {
					if (dbManager.isOpen()) {
						try {
							dbManager.close();
						} catch (Exception ignore) {
						}
					}
				}
			}

			/* Try to find user details for this anime */
			if (bean.status != null) {
				// This runs only when a context was given and the library has this entry, since
				// status is set nowhere else.
				Element page = d;
				Elements ownListLinks = page.select("a[href*=/ownlist/anime]");
				if (!ownListLinks.isEmpty()) {
					HttpConnection ownListConnection = (HttpConnection) Jsoup.connect(ownListLinks.first().absUrl("href"));
					ownListConnection.userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0");
					page = ownListConnection.timeout(20000).maxBodySize(Integer.MAX_VALUE).get();

					String dayStart = null;
					String monthStart = null;
					String yearStart = null;
					Elements startDateDay = page.select("select[name=add_anime[start_date][day]] > option[selected]");
					if (!startDateDay.isEmpty()) {
						dayStart = startDateDay.first().val();
					}
					Elements startDateMonth = page.select("select[name=add_anime[start_date][month]] > option[selected]");
					if (!startDateMonth.isEmpty()) {
						monthStart = startDateMonth.first().val();
					}
					Elements startDateYear = page.select("select[name=add_anime[start_date][year]] > option[selected]");
					if (!startDateYear.isEmpty()) {
						yearStart = startDateYear.first().val();
					}

					String dayFinish = null;
					String monthFinish = null;
					String yearFinish = null;
					Elements finishDateDay = page.select("select[name=add_anime[finish_date][day]] > option[selected]");
					if (!finishDateDay.isEmpty()) {
						dayFinish = finishDateDay.first().val();
					}
					Elements finishDateMonth = page.select("select[name=add_anime[finish_date][month]] > option[selected]");
					if (!finishDateMonth.isEmpty()) {
						monthFinish = finishDateMonth.first().val();
					}
					Elements finishDateYear = page.select("select[name=add_anime[finish_date][year]] > option[selected]");
					if (!finishDateYear.isEmpty()) {
						yearFinish = finishDateYear.first().val();
					}

					String hr = null;
					Elements sr = page.select("input[name=add_anime[num_watched_times]]");
					if (!sr.isEmpty()) {
						hr = sr.first().val();
					}

					String tags = null;
					Elements tagsElements = page.select("textarea[name=add_anime[tags]]");
					if (!tagsElements.isEmpty()) {
						tags = tagsElements.first().val();
					}

					/* Convert start date in a java.util.Date object */
					if ((dayStart != null) && (monthStart != null) && (yearStart != null)) {
						/* Get a calendar */
						Calendar cal = Calendar.getInstance();
						// Clearing to the epoch leaves the time of day at the local time of the
						// epoch, so only the date fields set below vary.
						cal.setTimeInMillis(0);
						/* Allow calendar to adjust manually time, default = true */
						cal.setLenient(true);
						/* Set date */
						try {
							cal.set(Calendar.YEAR, Integer.parseInt(yearStart));
							// The form uses months 1 to 12 and Calendar counts from 0, so "3"
							// becomes 2 (March). Because the calendar is lenient, day 31 of month
							// 4 rolls over to May 1.
							cal.set(Calendar.MONTH, (Integer.parseInt(monthStart) - 1)); // Month are index based on 0
							cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dayStart));
							/* Get date */
							java.util.Date originalStartDate = cal.getTime();
							bean.startDate = originalStartDate;
						} catch (Exception ignore) {
						}
					}

					/* Convert end date in a java.util.Date object */
					if ((dayFinish != null) && (monthFinish != null) && (yearFinish != null)) {
						/* Get a calendar */
						Calendar cal = Calendar.getInstance();
						cal.setTimeInMillis(0);
						/* Allow calendar to adjust manually time, default = true */
						cal.setLenient(true);
						/* Set date */
						try {
							cal.set(Calendar.YEAR, Integer.parseInt(yearFinish));
							// Same 1-based to 0-based shift as for the start date.
							cal.set(Calendar.MONTH, (Integer.parseInt(monthFinish) - 1)); // Month are index based on 0
							cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dayFinish));
							/* Get date */
							java.util.Date originalEndDate = cal.getTime();
							bean.finishDate = originalEndDate;
						} catch (Exception ignore) {
						}
					}

					if (hr != null) {
						try {
							bean.rewatchCount = Integer.parseInt(hr);
						} catch (Exception ignore) {
						}
					}

					// This is assigned even when the textarea is missing, which replaces the
					// library tags with null.
					bean.tags = tags;
				}
			}
		}

		return bean;
	}

	public static ArrayList<AnimeHistoryBean> getAnimeHistory(String username) throws IOException {
		ArrayList<AnimeHistoryBean> hbs = new ArrayList<>(50);

		// The username is put into the path as given.
		HttpConnection httpConnection = (HttpConnection) Jsoup.connect(String.format("https://myanimelist.net/history/%1$s/anime", username));
		Connection.Response response =  HttpRequestHelper.execute(httpConnection, "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0", Integer.MAX_VALUE);
		if (response.statusCode() == 200) {
			Document d = response.parse();

			URL base = null;
			try {
				base = new URL(d.location);
			} catch (Exception ignore) {
				ignore.getMessage();
			}

			// Only table rows that have a borderClass cell are treated as history entries.
			Elements hes = d.select("div#content table tr:has(td.borderClass)");
			Iterator<Element> ite = hes.iterator();
			while (ite.hasNext()) {
				Element he = ite.next();
				Elements tds = he.select("td");
				String id = null;
				String t = null;
				Integer e = null;
				String v = null;
				String y = null;

				// Only rows with exactly two cells are parsed; any other row leaves id null and is
				// skipped.
				if (!tds.isEmpty() && (tds.size() == 2)) {
					Element td01 = tds.first();
					Elements td01as = td01.select("a");
					if (!td01as.isEmpty()) {
						Element td01a = td01as.first();
						// If the base URL could not be built, no URL or id is set and the row is
						// dropped.
						if (base != null) {
							URL farl = new URL(base, td01a.attr("href"));
							v = farl.toExternalForm();
							// The id is the text after the last '=', so "...?id=123" gives "123".
							// m > 0 skips URLs with no '='.
							int m = v.lastIndexOf('=');
							if (m > 0) {
								id = v.substring(m + 1);
							}
						}
						t = td01a.ownText();
					}

					Elements sts = td01.select("strong");
					if (!sts.isEmpty()) {
						try {
							e = Integer.valueOf(sts.first().ownText());
						} catch (Exception ignore) {
							e = null;
							ignore.getMessage();
						}
					}

					y = tds.get(1).ownText();
				}

				// Rows without an id are not added, so the list may be empty but is never null.
				if (id != null) {
					AnimeHistoryBean hb = new AnimeHistoryBean(Constants.Source.MY_ANIME_LIST, id, t, e, v, y);
					hbs.add(hb);
				}
			}
		}

		return hbs;
	}

	public static ArrayList<AnimeBean> getAnimeJustAdded(Context context) throws IOException {
		ArrayList<AnimeBean> beans = new ArrayList<>(50);

		// The query string is fixed and sets the listing order and columns.
		HttpConnection httpConnection = (HttpConnection) Jsoup.connect("https://myanimelist.net/anime.php?o=9&c[0]=a&c[1]=b&c[2]=c&cv=2");
		Connection.Response response =  HttpRequestHelper.execute(httpConnection, "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0", Integer.MAX_VALUE);
		if (response.statusCode() == 200) {
			Element d = response.parse();

			/* Prepare to find user's anime library to merge with searched animes */
			DbManager dbManager = new DbManager(context);
			// If opening the database fails, dbManager becomes null and every row is reported as
			// not in the library.
			try {
				dbManager.open();
			} catch (Exception e) {
				e.getMessage();
				dbManager = null;
			}

			// gt(0) drops the row at sibling index 0, which is the heading row.
			Elements ranks = d.select("div#content table tr:gt(" + 0 + ")"); // To exclude heading
			Iterator<Element> rankIte = ranks.iterator();
			while (rankIte.hasNext()) {
				Element rankEl = rankIte.next();
				Elements tds = rankEl.select("td");
				String id = null;
				String t = null;
				Integer e = null;
				String url = null;
				String i = null;
				Float s = null;
				String ty = null;

				// Cells 0 to 4 are read below, so fewer than five cells skips parsing and leaves
				// id null.
				if (!tds.isEmpty() && (tds.size() >= 5)) {
					Element td01 = tds.first();
					Elements a = td01.select("a.hoverinfo_trigger");
					if (!a.isEmpty()) {
						url = a.first().attr("href");
						id = Utils.getUrlPart(url, 3);

						Elements imgElements = a.first().select("img");
						if (!imgElements.isEmpty()) {
							i = imgElements.first().attr("data-src");
							i = MyAnimeListProvider.cleanImageUrl(i);
						}
					}

					Element td02 = tds.get(1);
					Elements stElements = td02.select("a.hoverinfo_trigger > strong");
					t = !stElements.isEmpty() ? stElements.first().ownText() : null;

					Element td03 = tds.get(2);
					ty = td03.ownText();
					// "-" marks an unknown type and is stored as null.
					if ("-".equals(ty)) {
						ty = null;
					}

					Element td04 = tds.get(3);
					String etext = td04.ownText();
					// A "-" episode count stays null, and so does any other non-numeric text.
					if (!"-".equals(etext)) {
						try {
							e = Integer.valueOf(etext);
						} catch (Exception ignore) {
							e = null;
						}
					}

					Element td05 = tds.get(4);
					String stext = td05.ownText();
					try {
						s = Float.valueOf(stext);
					} catch (Exception ignore) {
						s = null;
					}
				}

				/* Search in anime library */
				boolean c = false;
				Constants.AnimeStatus ms = null;
				if ((dbManager != null) && (id != null)) {
					LibraryAnimeDetailBean bean = dbManager.getLibraryAnimeDetail(Constants.Source.MY_ANIME_LIST, id);
					c = (bean != null);
					ms = c ? bean.status : null;
				}

				if (id != null) {
					AnimeBean b = new AnimeBean(Constants.Source.MY_ANIME_LIST, id, t, e, url, i, s, ty, c);
					b.status = ms;
					beans.add(b);
				}
			}

			// Close only if the open above succeeded.
			if ((dbManager != null) && dbManager.isOpen()) {
				dbManager.close();
			}
		}

		return beans;
	}

}
