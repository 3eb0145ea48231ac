/*
 * Turns playlist text into Channel objects, and picks a playlist address out of arbitrary text
 * such as an HTML page or a script. parse walks the text line by line. It collects logo, group and
 * name from each #EXTINF line, emits a channel when a following line holds an http, https or rtmp
 * address, then resets those fields. extractUrlFromText ranks candidates: a script variable
 * assignment first, then the first address that looks like a playlist, then a text that is itself
 * an address, then the first other address. isM3UContent is a quick marker test, and
 * getFallbackChannels supplies a fixed list when nothing else loads.
 */
package com.jalvomex.myno.feedpak.util;

import com.jalvomex.myno.feedpak.model.Channel;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * محلل قوائم التشغيل بصيغة M3U/M3U8
 */
public class M3UParser {
    private static final Pattern LOGO_PATTERN = Pattern.compile("tvg-logo=[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE);
    private static final Pattern GROUP_PATTERN = Pattern.compile("group-title=[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE);
    /**
     * The character class excludes quotes, spaces, angle brackets and commas, so an address
     * embedded in HTML or JSON ends at its delimiter.
     */
    private static final Pattern ANY_HTTP_URL = Pattern.compile("https?://[a-zA-Z0-9\\.\\-_/\\?\\=\\&\\%\\:\\~\\#\\@]+", Pattern.CASE_INSENSITIVE);
    private static final Pattern JS_VAR_URL = Pattern.compile("(?:m3uUrl|url|source|playlist)\\s*=\\s*[\"'](https?://[^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    /**
     * A plain substring test: either marker anywhere in the text counts, so a page that merely
     * mentions #EXTM3U also passes.
     */
    public static boolean isM3UContent(String content) {
        if (content == null) return false;
        return content.contains("#EXTINF") || content.contains("#EXTM3U");
    }

    public static String extractUrlFromText(String rawContent) {
        if (rawContent == null || rawContent.trim().isEmpty()) return null;
        
        // 1. Try searching for JS variables assignment (like m3uUrl = "...") using flexible regex
        Matcher jsMatcher = JS_VAR_URL.matcher(rawContent);
        // The first script assignment wins even if a playlist-like address appears earlier in the
        // text.
        if (jsMatcher.find()) {
            return jsMatcher.group(1).trim();
        }
        
        // 2. Search for common IPTV playlist extensions or endpoints
        Matcher matcher = ANY_HTTP_URL.matcher(rawContent);
        String fallbackUrl = null;
        while (matcher.find()) {
            String url = matcher.group().trim();
            // Verify if this looks like an IPTV/playlist file or get.php endpoint
            if (url.contains(".m3u") || url.contains(".m3u8") || url.contains("get.php") || url.contains("type=m3u")) {
                return url;
            }
            // Save the first found active URL as fallback if no strict match exists
            if (fallbackUrl == null && !url.contains(".js") && !url.contains(".css") && !url.contains(".json")) {
                fallbackUrl = url;
            }
        }
        
        // 3. Simple check if text is a raw single url line
        String trimmed = rawContent.trim();
        // Reached only when no playlist-like address matched. A text that starts with an address
        // returns its first line even if that line ends in .js, which the fallback rule would have
        // rejected.
        if ((trimmed.startsWith("http://") || trimmed.startsWith("https://"))) {
            // Find if it spans multiple lines or has other characters
            int firstLine = trimmed.indexOf('\n');
            if (firstLine != -1) {
                return trimmed.substring(0, firstLine).trim();
            }
            return trimmed;
        }
        
        // Null when the text holds no http or https address at all, or only script, stylesheet and
        // JSON ones.
        return fallbackUrl;
    }

    /**
     * يقوم بتحليل محتوى ملف M3U8 وإرجاع قائمة بالقنوات المكتشفة
     */
    public static List<Channel> parse(String content) {
        // Never returns null: empty or blank input gives an empty list, and a read error gives the
        // channels parsed so far.
        List<Channel> channels = new ArrayList<>();
        if (content == null || content.trim().isEmpty()) {
            return channels;
        }

        try (BufferedReader reader = new BufferedReader(new StringReader(content))) {
            String line;
            // These three fields carry the attributes of the latest #EXTINF line until an address
            // line uses them. An #EXTINF with no address after it is overwritten by the next one,
            // but a logo or group it set stays if the next line lacks that attribute.
            String currentName = "";
            String currentCategory = "عام";
            String currentLogo = "";

            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;

                if (line.startsWith("#EXTINF:")) {
                    // تحليل الشعار يدويا
                    int idxLogo = line.indexOf("tvg-logo=\"");
                    if (idxLogo != -1) {
                        int endLogo = line.indexOf('"', idxLogo + 10);
                        if (endLogo != -1) {
                            currentLogo = line.substring(idxLogo + 10, endLogo).trim();
                            // إذا عُثر على رابط فارغ تماماً مثل https:// أو http://
                            if (currentLogo.equalsIgnoreCase("https://") || currentLogo.equalsIgnoreCase("http://")) {
                                currentLogo = "";
                            }
                        }
                    } else {
                        idxLogo = line.indexOf("tvg-logo='");
                        if (idxLogo != -1) {
                            int endLogo = line.indexOf('\'', idxLogo + 10);
                            if (endLogo != -1) {
                                currentLogo = line.substring(idxLogo + 10, endLogo).trim();
                            }
                        }
                    }

                    // تحليل المجموعة (الفئة) يدويا
                    int idxGroup = line.indexOf("group-title=\"");
                    if (idxGroup != -1) {
                        int endGroup = line.indexOf('"', idxGroup + 13);
                        if (endGroup != -1) {
                            currentCategory = line.substring(idxGroup + 13, endGroup).trim();
                        }
                    } else {
                        idxGroup = line.indexOf("group-title='");
                        if (idxGroup != -1) {
                            int endGroup = line.indexOf('\'', idxGroup + 13);
                            if (endGroup != -1) {
                                currentCategory = line.substring(idxGroup + 13, endGroup).trim();
                            }
                        }
                    }

                    // An empty group-title="" falls back to the default category.
                    if (currentCategory.isEmpty()) {
                        currentCategory = "عام";
                    }

                    // تحليل اسم القناة - بعد آخر فاصلة
                    int lastCommaIndex = line.lastIndexOf(',');
                    if (lastCommaIndex != -1 && lastCommaIndex < line.length() - 1) {
                        currentName = line.substring(lastCommaIndex + 1).trim();
                    } else {
                        currentName = "قناة " + (channels.size() + 1);
                    }

                } else if (!line.startsWith("#")) {
                    // إذا لم يبدأ بـ # فهذا هو رابط التشغيل الفعلي
                    if (line.startsWith("http://") || line.startsWith("https://") || line.startsWith("rtmp://")) {
                        // An address with no #EXTINF before it still becomes a channel, with a
                        // numbered name.
                        if (currentName.isEmpty()) {
                            currentName = "قناة " + (channels.size() + 1);
                        }
                        
                        // استبدال روابط MPD المعروفة بروابط بديلة
                        if (line.contains("bitmovin-mbc-2") && line.contains(".mpd")) {
                            line = "http://203.0.113.10:8080/mbc2/tracks-v1a1/mono.m3u8";
                        } else if (line.contains("bitmovin-mbc-action") && line.contains(".mpd")) {
                            line = "http://203.0.113.11:8080/live/username/password/15147.ts";
                        }
                        
                        channels.add(new Channel(currentName, line, currentCategory, currentLogo));
                        
                        // إعادة تعيين المتغيرات
                        currentName = "";
                        currentCategory = "عام";
                        currentLogo = "";
                    }
                }
            }
        } catch (Exception e) {
            // The error is only logged; channels parsed before the failure are still returned.
            e.printStackTrace();
        }

        return channels;
    }

    /**
     * يقوم بإرجاع قائمة بقنوات تجريبية (Backup) في حال فشل كل شيء
     */
    public static List<Channel> getFallbackChannels() {
        // Builds a new list on each call, so callers may modify it. It holds seven fixed channels
        // in two categories, and some have an empty logo.
        List<Channel> backup = new ArrayList<>();
        backup.add(new Channel(
                "الجزيرة الإخبارية (HD)",
                "https://live-hls-web-aje.getaj.net/AJE/03.m3u8",
                "أخبار",
                "https://upload.wikimedia.org/wikipedia/en/thumb/f/f2/Aljazeera_eng.svg/512px-Aljazeera_eng.svg.png"
        ));
        backup.add(new Channel(
                "العربية الإخبارية",
                "https://mbc1-enc.akamaized.net/out/v1/a292671542f74ddaa4d693521b343888/index.m3u8",
                "أخبار",
                "https://upload.wikimedia.org/wikipedia/commons/thumb/6/6f/Al_Arabiya_Logo.svg/512px-Al_Arabiya_Logo.svg.png"
        ));
        backup.add(new Channel(
                "سكاي نيوز عربية",
                "https://stream.skynewsarabia.com/hls/sna.m3u8",
                "أخبار",
                "https://upload.wikimedia.org/wikipedia/commons/thumb/d/d4/Sky_News_Arabia_Logo.svg/512px-Sky_News_Arabia_Logo.svg.png"
        ));
        backup.add(new Channel(
                "TRT عربي",
                "https://tv-trtarabic.medya.trt.com.tr/master.m3u8",
                "أخبار",
                "https://upload.wikimedia.org/wikipedia/commons/thumb/5/52/TRT_Arabi_logo.svg/512px-TRT_Arabi_logo.svg.png"
        ));
        backup.add(new Channel(
                "فرانس 24 (عربي)",
                "https://f24hls-i.akamaihd.net/hls/live/221193/F24_AR_HI_HLS/master_5000.m3u8",
                "أخبار",
                "https://upload.wikimedia.org/wikipedia/commons/thumb/b/b3/France_24_logo.svg/512px-France_24_logo.svg.png"
        ));
        backup.add(new Channel(
                "قناة القرآن الكريم",
                "https://win.holol.com/live/quran/playlist.m3u8",
                "إسلامية",
                ""
        ));
        backup.add(new Channel(
                "قناة السنة النبوية",
                "https://win.holol.com/live/sunnah/playlist.m3u8",
                "إسلامية",
                ""
        ));
        return backup;
    }
}
