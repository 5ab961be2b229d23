/* A stand-in for the app's site, which is the maker's server and can't be had: it runs on this machine,
 * on the port that the site string of res/values/strings.xml names, as  java stubs/SiteServer.java FOLDER
 * It serves the .apk files of FOLDER, each subfolder a category, and the pages that the web views load. */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SiteServer
{
	private final static int PORT = 8765;
	
	private static File folder;
	private static final Map<File, Integer> downloads = new HashMap<File, Integer>();	//how often each .apk was downloaded from here
	
	public static void main(String[] args) throws IOException
	{
		folder = new File(args[0]).getCanonicalFile();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/", SiteServer::answer);
		server.start();
	}
	
	private static void answer(HttpExchange exchange) throws IOException
	{
		String page = exchange.getRequestURI().getPath();
		List<File> apks = apks(folder);
		
		if(page.startsWith("/apk/"))
		{
			File apk = new File(folder, page.substring(5));
			if(apks.contains(apk))
			{
				sendFile(exchange, apk);
				return;
			}
		}
		else if(page.equals("/new"))
		{
			apks.sort(Comparator.comparingLong(File::lastModified).reversed());
			sendLinks(exchange, apks);
			return;
		}
		else if(page.equals("/popular"))
		{
			synchronized(downloads)
			{
				apks.sort(Comparator.comparingInt((File f) -> downloads.getOrDefault(f, 0)).reversed());
			}
			sendLinks(exchange, apks);
			return;
		}
		else if(page.equals("/category"))
		{
			List<String> links = new ArrayList<String>();
			for(File dir : folder.listFiles(File::isDirectory))
			{
				links.add(link("/category/" + dir.getName(), dir.getName()));
			}
			Collections.sort(links);
			send(exchange, 200, links);
			return;
		}
		else if(page.startsWith("/category/"))
		{
			sendLinks(exchange, apks(new File(folder, page.substring(10))));
			return;
		}
		else if(page.equals("/search"))
		{
			String raw = exchange.getRequestURI().getRawQuery();
			String name = raw == null ? "" : URLDecoder.decode(raw.replaceFirst("^name=", ""), StandardCharsets.UTF_8).toLowerCase();
			apks.removeIf(f -> !f.getName().toLowerCase().contains(name));
			sendLinks(exchange, apks);
			return;
		}
		send(exchange, 404, Collections.singletonList("Not found"));
	}
	
	private static List<File> apks(File dir) throws IOException//every .apk under dir, by path
	{
		if(!dir.isDirectory())
		{
			return new ArrayList<File>();
		}
		try(Stream<Path> paths = Files.walk(dir.toPath()))
		{
			return paths.map(p -> p.toFile()).filter(f -> f.isFile() && f.getName().endsWith(".apk"))
					.sorted().collect(Collectors.toCollection(ArrayList::new));
		}
	}
	
	private static String link(String path, String text)
	{
		return "<a href=\"" + new File(path).toURI().getRawPath() + "\">" + text + "</a>";
	}
	
	private static void sendLinks(HttpExchange exchange, List<File> apks) throws IOException
	{
		List<String> links = new ArrayList<String>();
		for(File apk : apks)
		{
			links.add(link("/apk/" + folder.toPath().relativize(apk.toPath()), apk.getName()));
		}
		send(exchange, 200, links);
	}
	
	private static void send(HttpExchange exchange, int code, List<String> lines) throws IOException
	{
		byte[] body = ("<html><body>\n" + String.join("<br>\n", lines) + "\n</body></html>\n").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(code, body.length);
		try(OutputStream os = exchange.getResponseBody())
		{
			os.write(body);
		}
	}
	
	private static void sendFile(HttpExchange exchange, File apk) throws IOException
	{
		synchronized(downloads)
		{
			downloads.merge(apk, 1, Integer::sum);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + apk.getName() + "\"");
		exchange.sendResponseHeaders(200, apk.length());
		try(OutputStream os = exchange.getResponseBody())
		{
			Files.copy(apk.toPath(), os);
		}
	}
}
