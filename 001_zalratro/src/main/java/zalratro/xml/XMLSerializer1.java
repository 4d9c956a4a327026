/*
 * Serializes XML from a DOM tree, a file, a byte or character stream, or a callback generator into
 * a byte stream in a chosen encoding, using an identity Transformer. serialize picks a Source with
 * getSource. For a generator, it builds an instance whose private XMLReader hands that instance to
 * the generator when the Transformer parses. The generator's calls to startElement, addAttribute,
 * text and endElement are then forwarded as SAX events to the Transformer's content handler. These
 * methods only work while run is executing, because the Transformer sets the handler just before
 * it parses.
 */
package zalratro.xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Stack;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/** Запись XML данных из разных источников в поток.<br>
 * Для {@link XMLGenerator} экземпляр класса служит медиатором:
 * вызовы его методов передаются обработчику SAX.
 * Ошибки, возникшие в {@link XMLGenerator#run(XMLSerializer1)},
 * передаются через {@link InnerException}.
 */
public class XMLSerializer1 {

	/** Генератор XML данных
	 * @see XMLSerializer1
	 */
	public static interface XMLGenerator {

		/** Метод вызывается для генерации XML данных
		 * @param s объект медиатор. Не кэшируется, можно использовать
		 * только в методе, где предоставлен параметром.
		 * @throws Exception исключение вызывается в том случае, если
		 * произошла ошибка генерации   */
		void run(XMLSerializer1 s) throws Exception;
	}
	
	/**
	 * Written by hand before the transform; %s takes the encoding name, so serialize with "UTF-8"
	 * emits encoding="UTF-8" followed by CR LF.
	 */
	private static final String xmldecl = "<?xml version=\"1.0\" encoding=\"%s\"?>\r\n";

	/** Генерация XML
	 * @param source источник данных.<br>
	 * <code>Document</code> - экземпляр системного DOM<br>
	 * <code>File</code> - файл с XML данными<br>
	 * <code>InputStream</code> - поток с XML данными<br>
	 * <code>Reader</code> - поток символов XML данных<br>
	 * <code>XMLGenerator</code> - экземпляр класса-генератора XML данных<br>
	 * @param output выходной поток для записи данных
	 * @param encoding кодировка в которую переводится поток символов
	 * @throws Exception если произошла ошибки генерации
	 */
	public static void serialize(Object source,OutputStream output,String encoding) throws Exception{
		// No stylesheet is given, so this is an identity transform that copies the source events
		// to the output unchanged.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// The Transformer's own declaration is suppressed so that only the hand-written one
		// appears.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		Writer out = new OutputStreamWriter(output,encoding);
		out.write(String.format(xmldecl, encoding));
		try{
			transformer.transform(getSource(source), new StreamResult(out));
		} catch(Exception ex){
			// If a generator failure is anywhere in the cause chain, the InnerException carrying
			// it is thrown instead of the Transformer's wrapper; other failures are rethrown as
			// they are.
			throw InnerException.extract(ex);
		} finally {
			// Closing the writer also closes the caller's OutputStream, and this runs on failure
			// too.
			out.close();
		}
	}
	
	/**
	 * Types are tested in a fixed order and the first match wins; null matches none of them and
	 * ends in the exception naming "null".
	 */
	private static Source getSource(Object source) throws Exception{
		if(source instanceof Document) {
			return new DOMSource((Document) source);
		}
		if(source instanceof File){
			return new StreamSource((File) source);
		}
		if(source instanceof InputStream){
			return new StreamSource((InputStream)source);
		}
		if(source instanceof Reader){
			return new StreamSource((Reader)source);
		}
		if(source instanceof XMLGenerator){ 
			// A fresh instance per call, so pending element, attributes and open-element stack
			// start empty for each serialization.
			return new XMLSerializer1((XMLGenerator)source).getSource();
		}
		throw new Exception(String.format("Неизвестный источник \"%s\"",source));
	}
	
	/**
	 * Marks exceptions raised by the generator; being a SAXException it can pass through
	 * XMLReader.parse, which only declares IOException and SAXException.
	 */
	private static class InnerException extends SAXException{
		
		private static final long serialVersionUID = 1L;
		
		private InnerException(Exception ex) {
			super(ex);
		}
		/**
		 * Walks getCause links from ex and returns the first InnerException found, or ex itself
		 * when there is none.
		 */
		private static Exception extract(Exception ex){
			Throwable t = ex;
			while(t!=null){
				if(t instanceof InnerException)
					return (InnerException)t;
				t = t.getCause();
			}
			return ex;
		}
	}
		
	private final XMLGenerator generator;
	private final XMLReader reader;
	/**
	 * The Transformer's content handler, null until the Transformer calls setContentHandler before
	 * parse; every event method writes to it.
	 */
	private ContentHandler s = null;
	private final AttributesImpl attr = new AttributesImpl();
	/**
	 * Name of an element whose start was requested but not yet sent, held back so addAttribute can
	 * still add to attr until the next event.
	 */
	private String el = null;
	/**
	 * Names of elements started and not yet ended, innermost on top; endElement checks its
	 * argument against the top.
	 */
	private final Stack<String> stack = new Stack<String>();	
	private XMLSerializer1(XMLGenerator generator) {
		this.generator = generator;
		reader = new XMLReaderImpl();
	}
	
	public void startDocument() throws Exception{
		s.startDocument();
	}
	
	public void endDocument() throws Exception{
		s.endDocument();
	}

	/**
	 * Sends the pending start with the collected attributes and pushes its name; does nothing if
	 * no start is pending.
	 */
	private void checkEl() throws Exception{
		if(el==null)return;
		s.startElement(null, el,el, attr);
		stack.push(el);
		el = null;
	}
	
	/**
	 * The previous pending element must be flushed before attr is cleared, or its attributes would
	 * be lost. Example: startElement("a"), addAttribute("x","1"), text("t") sends <a x="1"> only
	 * when text is called.
	 */
	public void startElement( String qName) throws Exception {
		checkEl();
		el = qName;
		attr.clear();
	}
	
	/**
	 * Flushes first, so startElement("b") followed directly by endElement("b") still yields a
	 * started and ended b. A name other than the innermost open one throws; with nothing open
	 * Stack.peek throws EmptyStackException.
	 */
	public void endElement(String qName) throws Exception {
		checkEl();
		String top = stack.peek();
		if(top.equals(qName)) {
			stack.pop();
			s.endElement(null, qName, qName);
		} else
			throw new Exception(String.format("Ожидается закрывающий тег \"</%s>\"",top));
		
	}
	
	public void characters(char[] ch, int start, int len) throws Exception{
		checkEl();
		s.characters(ch, start, len);
	}
	
	public void text(String text) throws Exception{
		characters(text.toCharArray(), 0, text.length());
	}
	
	/**
	 * Only valid between startElement and the next event; namespace URI, local name and type are
	 * passed as null.
	 */
	public void addAttribute(String qName,String val) {
		if(el==null)
			throw new IllegalStateException("Невозможно добавить атрибут");
		attr.addAttribute(null, null, qName, null, val);
	}
	
	/**
	 * The InputSource is empty because parse ignores it and runs the generator instead.
	 */
	private Source getSource(){
		return new SAXSource(reader, new InputSource());
	}	
	
	private class XMLReaderImpl implements XMLReader{

		/**
		 * Parsing by system id does nothing, so no events are produced on this path.
		 */
		@Override public void parse(String systemId) throws IOException,SAXException{
		}

		/**
		 * Runs the generator with the outer instance and wraps anything it throws, so serialize
		 * can recognize and unwrap it.
		 */
		@Override public void parse(InputSource input) throws IOException ,SAXException{
			try{
				generator.run(XMLSerializer1.this);
			}catch(Exception ex){
				throw new InnerException(ex);
			}
		}
		
		@Override public void setContentHandler(ContentHandler handler) {
			s = handler;
		}
		
		@Override public ContentHandler getContentHandler() {
			return s;
		}
		
		/**
		 * Handlers, features and properties are accepted and ignored; the getters report null or
		 * false for any name without throwing.
		 */
		@Override public void setDTDHandler(DTDHandler handler) {
		}
		@Override public void setEntityResolver(EntityResolver resolver) {
		}
		@Override public void setErrorHandler(ErrorHandler handler) {
		}
		@Override public DTDHandler getDTDHandler() {
			return null;
		}
		@Override 
		public EntityResolver getEntityResolver() {
			return null;
		}
		@Override 
		public ErrorHandler getErrorHandler() {
			return null;
		}
		@Override public boolean getFeature(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
			return false;
		}
		@Override public Object getProperty(String name) throws SAXNotRecognizedException,	SAXNotSupportedException {
			return null;
		}
		@Override public void setFeature(String name, boolean value) throws SAXNotRecognizedException,	SAXNotSupportedException {
		}
		@Override public void setProperty(String name, Object value) throws SAXNotRecognizedException,	SAXNotSupportedException {
		}
	}

}
