/*
 * Serves three kinds of request through one resource: a JavaScript file, a generated JPEG
 * challenge image, and a "true"/"false" check of an entered code. writeToResponse chooses among
 * them by which request parameter is present. doGenerate draws four random characters into an
 * image and stores them in the HTTP session under "captcha." plus the fvid parameter. The validate
 * and isValidCode methods later read that same key, so a code can only be checked after an image
 * for that fvid was generated in the same session. validate removes the stored code on any
 * outcome, while isValidCode removes it only on a mismatch.
 */
package zalratro.utils.captcha;

import ServiceClass.GResource;
import ServiceClass.GResourceLocation;
import ServiceClass.GResourceLocator;
import ServiceClass.StaticHTMLResource;

import zalratro.utils.HttpResponseUtils;
import zalratro.utils.MultipartRequest;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

// генератор визуальной captcha
public class CaptchaResource extends GResource {

	/**
	 * Adds a location with the alias "captcha" for this class, with both cache flags set to false.
	 */
	public static void register( GResourceLocator locator ){
		GResourceLocation tmp = new GResourceLocation();
		tmp.setAlias("captcha");
		tmp.setClassName(CaptchaResource.class.getName());
		tmp.setArea("");
		tmp.setDataLocation("");
		tmp.setCache(false);
		tmp.setClientCache(false);
		locator.addLocation(tmp);
	}

	/**
	 * Does nothing here, since the script is loaded once by ScriptResource and images are built
	 * per request.
	 */
	@Override
	public void load() throws Exception {
	}

	@Override
	public void writeToResponse( HttpServletRequest req, HttpServletResponse res ) throws Exception {
		// Parameters are tested in a fixed order, so a request carrying both "script" and "image"
		// gets the script. A request with none of the three gets status 204.
		if( req.getParameter("script") != null )
			script.writeToResponse(req, res);
		else if( req.getParameter("image") != null )
			doGenerate(req, res);
		else if( req.getParameter("validate") != null )
			doValidate(req, res);
		else 
			res.sendError(HttpServletResponse.SC_NO_CONTENT);
	}
	
	// проверка captcha; при ошибке бросает исключение, код из сессии удаляется
	public static void validate( HttpServletRequest req ) throws Exception {
		// A missing fvid throws an Exception with no message, unlike the missing-code and
		// wrong-code cases, which carry text.
		String fvid = req.getParameter("fvid");
		if(fvid == null)
			throw new Exception();
		String entered = req.getParameter("captcha");
		if(entered == null)
			throw new Exception("Не указан код");
		HttpSession s = req.getSession();
		Object captcha = s.getAttribute(key(fvid));
		// The code is removed before the comparison, so each stored code allows one validate
		// attempt; a second submit with the same fvid finds nothing and throws. The comparison
		// ignores case, so "aB3x" matches "AB3X".
		if( captcha != null && captcha instanceof String ){
			s.removeAttribute(key(fvid));
			if( !((String)captcha).equalsIgnoreCase(entered) )
				throw new Exception("Код указан неверно");
		}
		else
			throw new Exception();
	}
	
	/**
	 * Runs the same checks as validate(HttpServletRequest) but reads fvid and captcha through
	 * MultipartRequest. The wrapped request must be an HttpServletRequest to reach the session.
	 */
	public static void validate( MultipartRequest mreq ) throws Exception {
		if(!(mreq.request instanceof HttpServletRequest))
			throw new Exception();
		String fvid = mreq.getParameter("fvid");
		if(fvid == null)
			throw new Exception();
		String entered = mreq.getParameter("captcha");
		if(entered == null)
			throw new Exception("Не указан код");
		HttpSession s = ((HttpServletRequest)mreq.request).getSession();
		Object captcha = s.getAttribute(key(fvid));
		if( captcha != null && captcha instanceof String ){
			s.removeAttribute(key(fvid));
			if( !((String)captcha).equalsIgnoreCase(entered) )
				throw new Exception("Код указан неверно");
		}
		else
			throw new Exception();
	}
	
	// проверка валидности code из outside параметра для нескольких captcha по идентификатору fvid
	public static boolean isValidCode(String fvid, String value, HttpSession s ) {
		// Unlike validate, a match leaves the code in the session, so the same value can be
		// checked again. A mismatch removes the code and forces a new image. A null value never
		// equals the stored string, so it counts as a mismatch.
		if(fvid == null) 
			return false;
		String key = key(fvid);
		// проверка captcha
		Object code = s.getAttribute(key);
		if( code != null && code instanceof String ){
			if( ((String)code).equalsIgnoreCase(value) )
				return true;
			else { // если код введен неверно, то удалим его
				s.removeAttribute(key);
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Reads fvid and captcha from the request and applies the same rules as the three-argument
	 * overload.
	 */
	public static boolean isValidCode( HttpServletRequest req ) {
		String fvid = req.getParameter("fvid");
		if(fvid == null) 
			return false;
		// getSession() creates a session when none exists; a new session holds no code, so the
		// result is false.
		HttpSession s = req.getSession();
		String key = key(fvid);
		// проверка captcha
		Object code = s.getAttribute(key);
		if( code != null && code instanceof String ){
			String value = req.getParameter("captcha");
			if( ((String)code).equalsIgnoreCase(value) )
				return true;
			else { // если код введен неверно, то удалим его
				s.removeAttribute(key);
				return false;
			}
		}
		return false;
	}
	
	private void doValidate( HttpServletRequest req, HttpServletResponse res ) throws Exception {
		// Replies to a "validate" request with the text "true" or "false", with the same session
		// side effects as isValidCode(req).
		HttpResponseUtils.sendSimpleResponse(res, (isValidCode(req) ? "true" : "false"), locator.getResponseCharset());
	}
	
	private void doGenerate( HttpServletRequest req, HttpServletResponse res ) throws IOException {
		String fvid = req.getParameter("fvid");
		// An fvid shorter than 32 characters, for example one of 31, gets status 204, and no code
		// is stored.
		if( fvid == null || fvid.length() < 32 ){
			// некорректные исходные данные
			res.sendError(HttpServletResponse.SC_NO_CONTENT);
			return;
		}
		// SecureRandom drives both the characters and every drawing choice. chars holds 61 symbols
		// (digits 1 to 9 and both letter cases), giving 61^4 = 13,845,841 strings. Checks ignore
		// case, though, so there are 35^4 = 1,500,625 distinct answers.
		Random r = new SecureRandom();
		char[] ch = new char[4];
		for( int i = 0; i < ch.length; i++ )
			ch[i] = chars[r.nextInt(chars.length)];
		BufferedImage buf = generateImage(ch, r);
		// Storing replaces any earlier code for the same fvid, so only the latest image's code can
		// match.
		req.getSession().setAttribute(key(fvid), new String(ch));
		res.setContentType("image/jpeg");
		OutputStream out = res.getOutputStream();
		try {
			ImageIO.write(buf, "jpeg", out);
		}
		finally {
			out.close();
		}
	}
	
	/**
	 * Resolves a name inside this class's package directory; "script.js" becomes
	 * "zalratro/utils/captcha/script.js" on the class loader's path.
	 */
	private static InputStream getResourceAsStream( String name ){
		String t = CaptchaResource.class.getName();
		t = t.substring(0, t.lastIndexOf('.')).replace('.', '/');
		return CaptchaResource.class.getClassLoader().getResourceAsStream(t + "/" + name);
	} 
	
	/**
	 * Built during class initialization, so an unreadable script.js makes initialization of
	 * CaptchaResource fail.
	 */
	private static GResource script = new ScriptResource();
	
	private static class ScriptResource extends StaticHTMLResource {

		/**
		 * Checked exceptions are wrapped in RuntimeException because the static field initializer
		 * that calls this constructor cannot throw them.
		 */
		private ScriptResource(){
			try {
				load();
				setContentType("text/javascript; charset=utf-8");
			}
			catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}
		
		@Override
		public void load() throws Exception {
			// A missing resource throws here rather than later, when a script request is served.
			InputStream s = CaptchaResource.getResourceAsStream("script.js");
			if(s != null){
				try {
					loadChars(new InputStreamReader(s, "utf-8"));
				}
				finally {
					s.close();
				}
			}
			else
				throw new Exception();
		}
	
	}
	
	/**
	 * The prefix keeps codes for different fvid values apart, so one session can hold several open
	 * challenges; fvid "x" gives the key "captcha.x".
	 */
	private static String key( String fvid ){
		return "captcha." + fvid;
	}
	
	/**
	 * Draws on a 170×75 white canvas. The base transform scales by 0.75 and then translates by
	 * (30, 75×0.65/0.75 = 65) in scaled units. That places the first baseline at 22.5 by 48.75
	 * pixels.
	 */
	private BufferedImage generateImage( char[] ch, Random r ){
		BufferedImage buf = new BufferedImage(170, 75, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = (Graphics2D)buf.getGraphics();
		g.setBackground(Color.white);
		g.clearRect(0, 0, buf.getWidth(), buf.getHeight());
		AffineTransform t0 = g.getTransform();
		double k = 0.75;
		g.scale(k, k);
		g.translate(30, (1/k)*buf.getHeight()*0.65);
		for( int i = 0; i < ch.length; i++ ){
			g.setColor(colors[r.nextInt(colors.length)]);
			Font f = new Font(fontNames[r.nextInt(fontNames.length)], 
							fontStyles[r.nextInt(fontStyles.length)], 
							40);
			// Saves the per-character position so that the random shift (−10 to +10), scale (each
			// axis 1 to 2) and rotation (−0.5 to 0.5 radians) apply to this glyph only.
			AffineTransform t = g.getTransform();
			g.translate(0, (r.nextDouble()-0.5)*20);
			g.scale(r.nextDouble()+1, r.nextDouble()+1);
			g.rotate(r.nextDouble()-0.5);
			g.setFont(f);
			LineMetrics lm = f.getLineMetrics(ch, i, 1, g.getFontRenderContext());
			// The pen advances by 1.1 times the font's ascent rather than the glyph's width.
			float dx = lm.getAscent();
			g.drawChars(ch, i, 1, 0, 0 );
			
			// Switches to the pixel-space transform t0 for one noise line per character, then
			// restores t so the advance continues from this glyph.
			g.setTransform(t0);
			g.setColor(colors[r.nextInt(colors.length)]);
			g.drawLine(r.nextInt(buf.getWidth()), r.nextInt(buf.getHeight()), r.nextInt(buf.getWidth()), r.nextInt(buf.getHeight()));
			g.setTransform(t);
			g.translate(dx*1.1, 0);
		}
		g.setTransform(t0);
		// Adds 5 to 9 further lines in pixel space, giving 9 to 13 lines in all with the four
		// per-character lines.
		int len = r.nextInt(5) + 5;
		for( int i = 0; i < len; i++ ){
			g.setColor(colors[r.nextInt(colors.length)]);
			g.drawLine(r.nextInt(buf.getWidth()), r.nextInt(buf.getHeight()), r.nextInt(buf.getWidth()), r.nextInt(buf.getHeight()));
		}
		return buf;
	}
	
	/**
	 * Glyphs and lines use the same palette, so a line can share a character's color.
	 */
	private static final Color[] colors = {new Color(0xbb0000), new Color(0xc7c6c3), new Color(0xd0a67c), Color.black}; 
	private static final String[] fontNames = {"courier new", "arial", "arial black", "sans serif", "tahoma", "comic sans ms"};
	private static final int[] fontStyles = {Font.BOLD, Font.PLAIN};
	private static final char[] chars = "123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
	

}
