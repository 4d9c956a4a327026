package zalratro.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Сереализатор XML.    
 * <b>Использование</b>
 * <ol>
 *  <li>Если опепрации в классе выполняются не верно, то об этом сообщается 
 *      созданием исключения.
 *  <li>Класс поддерживает использование нескольких пространств имен.
 * </ol>
 */
public class XMLSerializer {

    /**
     * Кодировка документа по умолчанию.
     */
    public static final String DEFAULT_ENCODING = "utf-8";  
    /** Поток вывода */
    private final Writer out;
    /** Свойства */
    private final Properties prop = new Properties();

    /**
     * Конструктор.
     * 
     * @param out поток вывода.
     * @param encoding кодировка вывода.
     * @throws java.io.UnsupportedEncodingException если кодировка не поддерживается.
     */
    public XMLSerializer(OutputStream out, String encoding) throws IOException {
        // The Writer constructor first records DEFAULT_ENCODING, and this line overrides it so the
        // declaration names the charset the writer was built with.
        this(new OutputStreamWriter(out, encoding));
        setOutputKey("encoding", encoding);
    }

    /**
     * Очищает поток вывода.
     * @throws IOException если поток данных был закрыт.
     */
    public void flush() throws IOException {
       out.flush();
    }

    /**
     * Конструктор.
     * 
     * @param out поток вывода.
     */
    public XMLSerializer(Writer out) {
        // With a caller's Writer, the declaration says utf-8 unless setOutputKey("encoding", ...)
        // is called before the root element.
        this.out = out;
        setOutputKey("encoding", DEFAULT_ENCODING);        
    }
    
   public void setOutputKey(String name, String value) {
       prop.setProperty(name, value);
   }    

    /**
     * Начало документа. Нужно вызвать перед добавлением корневого элемента.
     * 
     * @throws Exception если документ уже открыт.
     */
    public void startDocument() throws Exception {
        doc.start();
    }

    /**
     * Добавить дочерний узел.
     * 
     * @param prefix префикс узла.
     * @param localName имя узла.
     * @throws Exception если не был закрыт предыдущий элемент.
     */
    public void startElement(String prefix, String localName) throws Exception {
        if (node == null) {
            node = doc.startRootElement(prefix, localName);
        } else {
            node = node.startElement(prefix, localName);
        }
    }
    
    /**
     * Добавить дочерний узел.
     * 
     * @param localName имя узла.
     */
    public void startElement(String localName) throws Exception {
        startElement(null, localName);
    }

    /**
     * Установить у текущего элемента новый атрибут.
     *
     * @param prefix префикс имени.
     * @param    localName имя атрибута.
     * @param    value значение атрибута.
     * @throws Exception если не были открыты не один элемент.
     */
    public void setAttributeRawValue(String prefix, String localName, String value) throws Exception {
        if (node == null) {
            throw new Exception("Невозможно добавить атрибут.");
        } else {
            // A null value adds no attribute and is not an error, provided an element is open.
            if(value!=null) {
                node.setAttribute(prefix, localName, value, true);
            }
        }        
    }

    /**
     * Установить у текущего элемента новый атрибут.
     *
     * @param prefix префикс имени.
     * @param    localName имя атрибута.
     * @param    value значение атрибута.
     * @throws Exception если не были открыты не один элемент.
     */
    public void setAttribute(String prefix, String localName, String value) throws Exception {
        if (node == null) {
            throw new Exception("Невозможно добавить атрибут.");
        } else {
            if(value!=null) {
                node.setAttribute(prefix, localName, value, false);
            }
        }
    }
    
    /**
     * Установить у текущего элемента новый атрибут.
     * 
     * @param    localName имя атрибута.
     * @param    value значение атрибута.
     * @throws Exception если не были открыты не один элемент.
     */
    public void setAttributeRawValue(String localName, String value) throws Exception {
        setAttributeRawValue(null, localName, value);
    }

    /**
     * Установить у текущего элемента новый атрибут.
     * 
     * @param    localName имя атрибута.
     * @param    value значение атрибута.
     * @throws Exception если не были открыты не один элемент.
     */
    public void setAttribute(String localName, String value) throws Exception {
        setAttribute(null, localName, value);
    }

    /**
     * Включить режим вывода текста в секции CDATA.
     *
     * @throws Exception если не были открыты не один элемент.
     */
    public void startCDATA() throws Exception {
        if (node == null) {
            throw new Exception("Невозможно открыть узел CDATA.");
        } else {
            node.startCDATA();
        }
    }

    /**
     * Выключить режим вывода текста в секции CDATA.
     *
     * @throws Exception если не были открыты не один элемент.
     */
    public void endCDATA() throws Exception {
        if (node == null) {
            throw new Exception("Невозможно закрыть узел CDATA.");
        } else {
            node.endCDATA();
        }
    }
    
    /**
     * Добавить тестовый элемент в текущий элемент.
     * 
     * @param c массив символов.
     * @param s начальная позиция в массиве.
     * @param len размер массива.
     * @throws Exception если не были открыты не один элемент.
     */
    public void characters(char[] c, int s, int len) throws Exception {
        if (node == null) {
            throw new Exception("Невозможно добавить текстовый узел.");
        } else {
            node.characters(c, s, len);
        }
    }

    /**
     * Добавить текст в текущий элемент.
     * 
     * @param text текст.
     * @throws Exception если не были открыты не один элемент.
     */
    public void text(String text) throws Exception {
        if (node == null) {
            throw new Exception("Невозможно добавить текстовый узел.");
        } else
            node.text(text);
    }

    /**
     * Добавить узел с текстом в текущий элемент.
     *
     * @param cdata cdata.
     * @throws Exception если не были открыты не один элемент.
     */
    public void cdata(String cdata) throws Exception {
        if (node == null) {
            throw new Exception("Невозможно добавить узел CDATA.");
        } else {
            // startCDATA and endCDATA only flip cdataMode. The "<![CDATA[" and "]]>" markers are
            // written later, by characters, by a child element or by close. So cdata() while the
            // mode is on joins the open section, and consecutive cdata() calls share one section
            // because the end marker waits for the next plain text, child or close.
            if(node.cdataMode) {
                node.text(cdata);
            } else {
                node.startCDATA();
                node.text(cdata);
                node.endCDATA();
            }
        }
    }

    /**
     * Закрыть текущий элемент.
     * @throws Exception если не были открыты не один элемент.
     */
    public void endElement() throws Exception {
        if (node == null) {
            throw new Exception("Невозможно закрыть элемент.");
        } else {
            node = node.close();
        }
    }

    /**
     * Конец докумнта.
     * 
     * @throws Exception если документ не был открыт или не был закрыт какой нибудь 
     * элемент.
     */
    public void endDocument() throws Exception {
        // An open element is reported before the document checks run, so the message names the
        // innermost unclosed element.
        if (node != null) {
            throw new Exception("Элемент \"" + node + "\" не закрыт.");
        }
        doc.end();
        // The output is flushed, not closed, so the stream stays with the caller.
        flush();
    }


    /**
     * Переинициализация класса для последующнего повторного использования.
     */
    public void reset() {
        // Only the document flags and current node are reset. Properties such as encoding and the
        // writer stay, so a reused serializer writes to the same stream with the same declaration.
        doc.reset();
        node = null;
    }
    
    /**
     * Добавить узел с текстом в текущий элемент.
     *
     * @param prefix префикс имени.
     * @param localName имя узла.
     * @param text текст.
     * @throws Exception если не были открыты не один элемент.
     */
    public void textElement(String prefix, String localName, String text) throws Exception {
        startElement(prefix, localName);
        // A null text writes no content, so the element becomes an empty tag.
        if (text != null) {
            text(text);
        }
        endElement();
    }

    /**
     * Добавить узел с текстом в текущий элемент.
     *
     * @param localName имя узла.
     * @param text текст.
     * @throws Exception если не были открыты не один элемент.
     */
    public void textElement(String localName, String text) throws Exception {
        textElement(null, localName, text);
    }
    
    /** Документ */
    private final Document doc = new Document();
    /** Текущий элемент. */
    private Element node = null;

    /** Документ. */
    private class Document {
        /** Начало документа. */
        private boolean started = false;
        /** Начало корневого элемента. */
        private boolean rootStarted = false;
        /** Конец документа. */
        private boolean ended = false;

        /**
         * Переинициализация класса для последующнего повторного использования.
         */
        private void reset() {
            started = false;
            rootStarted = false;
            ended = false;
        }

        /** Начать документ. */
        private void start() throws Exception {
            if (started)
                throw new Exception("Документ уже открыт.");
            started = true;
        }

        /**
         * Добавить корень документа.
         *
         * @param localName имя узла.
         * @return корневой элемент.
         * @throws Exception если не был закрыт предыдущий элемент.
         */
        private Element startRootElement(String prefix, String localName) throws Exception {
            if (!started)
                throw new Exception("Документ не открыт.");
            // After the root is closed, the current node is null again, so a further startElement
            // arrives here and is rejected.
            if (rootStarted)
                throw new Exception("Документ не может содержать более одного корневого элемента.");
            // The XML declaration is written only when the root element starts. A
            // setOutputKey("encoding", ...) call made before the first startElement therefore
            // still affects it. The declaration ends with CRLF.
            xmlDecl();
            Element root = new Element(null, prefix, localName);
            rootStarted = true;
            return root;
        }

        /** Завершить документ. */
        private void end() throws Exception {
            if (!started)
                throw new Exception("Документ не открыт.");
            if (!rootStarted)
                throw new Exception("Документ должен содержать элемент верхнего уровня.");
            if (ended)
                throw new Exception("Документ уже закрыт.");
            ended = true;
        }

        /**
         * Добавить головной тег.
         * @throws IOException если поток был закрыт.
         */
        private void xmlDecl() throws IOException {           
            String enc = prop.getProperty("encoding");
            if(enc==null) {
                enc = DEFAULT_ENCODING;
            }
            out.write("<?xml version=\"1.0\" encoding=\"");
            escaped(enc.toCharArray(), 0, enc.length());
            out.write("\"?>\r\n");
        }
    }
    
    /**
     * Атрибут элемента.
     */
    private class AttrItem {
        /** Имя. */
        private final String qName;
        /** Значение. */
        private final String value;
        /** Флаг: не нужно экранировать значение. */
        private final boolean rawValue;

        /** Констурктор. */
        AttrItem(String qName, String value, boolean rawValue) {
            this.qName = qName;
            this.value = value;
            this.rawValue = rawValue;
        }
    }

    /** Узел элемента. */
    private class Element {
        /** Родительский элемент. */
        private final Element parent;
        /** Атрибуты. */
        private final List<AttrItem> attr = new ArrayList<AttrItem>();
        /** Имя. */
        private final String qName;
        /** Дочерний элемент. */
        private Element child = null;
        /** Тег открыт. */
        private boolean tagWritten = false;
        /** Тег закрыт. */
        private boolean closed = false;
        
        /** Текст выводится в секции CDATA. */
        private boolean cdataMode = false;
        /** Секция CDATA открыта в потоке вывода. */
        private boolean inCdataSection = false;

        /**
         * Конструктор.
         *
         * @param parent родительский элемент.
         * @param localName имя узла.
         */
        private Element(Element parent, String prefix, String localName)
                throws Exception {
            this.parent = parent;
            qName = qName(prefix, localName);
            if (parent != null) {
                // Links the new child so the parent refuses another child or text until close()
                // clears the link.
                parent.child = this;
            }
        }

        /**
         * Получить полное имя узла.
         */
        private String qName(String prefix, String localName) throws Exception {
            if (localName == null) {
                throw new NullPointerException();
            }
            if (localName.length() == 0) {
                throw new IllegalArgumentException("Локальное имя не может быть пустым.");
            }
            checkName(localName);
            if (prefix == null || prefix.length() == 0) {
                return localName;
            } else {
                checkName(prefix);
                return prefix + ":" + localName;
            }
        }

        /**
         * Добавить атрибут.
         */
        private void setAttribute(String prefix, String localName, String value, boolean rawValue)
                throws Exception {
            if (tagWritten) {
                throw new Exception("Невозможно добавить атрибут.");
            }
            // Attributes are written in the order they were added. A repeated name is stored and
            // written again, not replaced.
            attr.add(new AttrItem(qName(prefix, localName), value, rawValue));
        }

        /**
         * Добавить узел в ткущий элемент.
         * @throws Exception если не был закрыт предыдущий элемент.
         */
        private Element startElement(String prefix, String localName) throws Exception {
            beforeChild();
            if(inCdataSection) cdataEnd();
            
            return new Element(this, prefix, localName);
        }

        /**
         * Добавить дочерний узел.
         * @throws Exception если не был закрыт предыдущий элемент.
         */
        private void beforeChild() throws Exception, IOException {
            if (closed) {
                throw new Exception("Элемент закрыт.");
            }
            if (child != null) {
                throw new Exception("Элемент \"" + child + "\" не закрыт.");
            }
            // The start tag is written only on the first child or non-empty text, so attributes
            // may be added until then. After that, setAttribute throws.
            if (!tagWritten) {
                beginTag();
            }
        }

        /**
         * Добавить текстовый узел.
         * @throws Exception если не были открыты не один элемент.
         */
        private void characters(char[] c, int s, int len) throws Exception {
            // Zero-length text neither writes the start tag nor anything else, so text("") leaves
            // the element free to become an empty tag.
            if (len > 0) {
                beforeChild();
                if(!cdataMode) {
                    if(inCdataSection) cdataEnd();
                    escaped(c, s, len);
                } else {
                    if(!inCdataSection) cdataStart();
                    // Inside a section the terminator "]]>" cannot appear, so it is split across
                    // two sections. For example, "a]]>b" is written as "a]]]]><![CDATA[>b", which
                    // reads back as "a]]" followed by ">b".
                    out.write(new String(c, s, len).replace("]]>", "]]]]><![CDATA[>"));
                }
            }
        }

        /**
         * Добавить текст в текущий элемент.
         * 
         * @param text текст.
         */
        private void text(String text) throws Exception {
            if (text != null) {
                char[] c = text.toCharArray();
                characters(c, 0, c.length);
            }
        }

        /**
         * Закрыть текущий узел, диагностировать ошибки.
         *
         * @return родительский узел.
         * @throws Exception если узел уже закрыт.
         */
        private Element close() throws Exception {
            if (closed) {
                throw new Exception("Элемент уже закрыт.");
            }
            // An open CDATA section must be ended before the closing tag is written.
            if(inCdataSection) cdataEnd();
            endTag();
            // Clearing the link lets the parent accept siblings. The returned parent becomes the
            // current node, and closing the root yields null, which endDocument requires.
            if (parent != null) {
                parent.child = null;
            }
            return parent;
        }

        private void startCDATA()throws Exception {
            if (closed) {
                throw new Exception("Элемент закрыт.");
            }
            cdataMode = true;
        }

        private void endCDATA()throws Exception {
             if (closed) {
                throw new Exception("Элемент закрыт.");
            }
            cdataMode = false;
        }
        
        private void cdataStart() throws IOException {
                out.write("<![CDATA[");
                inCdataSection = true;
        }
        
        private void cdataEnd() throws IOException {
                out.write("]]>");
                inCdataSection = false;
        }

        /**
         * Добавить головной тег, диагностировать ошибки.
         * @throws IOException если поток был закрыт.
         */
        private void beginTag() throws IOException {
            tagStart();
            out.write(">");
            tagWritten = true;
        }

        /**
         * Добавить головной тег.
         * @throws IOException если поток был закрыт.
         */
        private void tagStart() throws IOException {
            out.write("<");
            out.write(qName);
            attr();
        }
        
        /**
         * Добавить список атрибутов.
         * @throws IOException если поток был закрыт.
         */
        private void attr() throws IOException {
            for (AttrItem t : attr) {
                attr(t.qName, t.value, t.rawValue);
            }
        }

        /**
         * Добавить один атрибут.
         * @throws IOException если поток был закрыт.
         */
        private void attr(String qName, String value, boolean rawValue)
                throws IOException {
            out.write(" ");
            out.write(qName);
            out.write("=\"");
            if(!rawValue) {
                char[] c = value.toCharArray();
                escaped(c, 0, c.length);
            } else {
                // Raw values are written as given, so the caller must supply text that is already
                // escaped and holds no double quote.
                out.write(value);
            }
            out.write("\"");
        }

        /**
         * Вывести закрывающий тег, диагностировать ошибки.
         */
        private void endTag() throws Exception {
            // An element that got no content is written as "<name .../>". Both branches set
            // closed, which beforeChild, startCDATA and endCDATA check.
            if (!tagWritten) {
                emptyTag();
            } else {
                out.write("</");
                out.write(qName);
                out.write(">");
                closed = true;
            }
        }

        /**
         * Добавить пустой элемент.
         * @throws IOException если поток был закрыт.
         */
        private void emptyTag() throws IOException {
            tagStart();
            out.write("/>");
            tagWritten = true;
            closed = true;
        }

        /**
         * @return  a String object representing this Object's value.
         */
        @Override
        public String toString() {
            return qName;
        }
    } // class Element

    /**
     * Проверить валидность строки наименования.
     * @throws Exception неправильные символы.
     */
    private void checkName(String name) throws Exception {
        char[] c = name.toCharArray();
        // A name must start with a Latin or Cyrillic letter or '_', then continue with letters,
        // digits, '.', '-' or '_'. A colon is rejected, so a prefix can only be passed separately.
        // c[0] exists because qName skips an empty prefix and rejects an empty local name.
        if(!isNameStart(c[0])) {
            throw createIllegalSymbolException(c[0]);
        }
        for(int i=1, len=c.length; i<len; i++) {
            if(!isNameChar(c[i])) {
                throw createIllegalSymbolException(c[i]);
            }
        }
    }
    
    /**
     * Создать исключение при недопустимом символе.
     */
    private Exception createIllegalSymbolException(char c) {
        // The message carries the hex code, so ':' gives "(0x3a)".
        return new Exception(
            "Недопустимый символ '"+c+
            "' (0x"+Integer.toHexString((int)c)+").");
    }
    
    /**
     * Вывести строку в обработанном виде.
     * @throws IOException если поток был закрыт.
     */    
    private void escaped(char[] c, int s, int len) throws IOException {
        escaped(c, s, len, out);
    }
    
    /**
     * Вывести строку в обработанном виде.
     * @throws IOException если поток был закрыт.
     */    
    public static void escaped(char[] c, int s, int len, Writer out) throws IOException {
        int start = s;
        int end = s+len;
        int tmpLen = 0;
        for(int i=start; i<end; i++) {
            char ch = c[i];
            // Every char below space, including tab, LF and CR, goes to getEscape, so line breaks
            // in text and attributes are kept as character references. For example, "a<b" writes
            // "a", then "&lt;", then "b". The variable start always points just past the last
            // escaped char.
            if(isSpecialChar(ch)) {
                // Если есть пред. часть, выводим ее.
                out.write(c, start, tmpLen);
                // Начинаем складывать новую часть символов.
                start = i+1;
                tmpLen = 0;
                out.write(getEscape(ch));
            } else {                
                tmpLen++;
            }
        }
        if(tmpLen>0) {
            // Выводим остаток строки.
            out.write(c, start, tmpLen);
        }
    }

    /**
     * Нормализовать строку как при сериализации в XML. 
     */
    public static String normalize(String s) {
        // null maps to null. Otherwise the result carries the same escaping that text and escaped
        // attribute values get.
        if(s==null) return null;
        StringWriter out = new StringWriter();
        try {
            // StringWriter does not throw IOException, so the catch is not expected to run.
            escaped(s.toCharArray(), 0, s.length(), out);
        } catch(IOException ex) {
            // Это не должно произойти...
            throw new RuntimeException(ex);
        }
        return out.toString();
    }    

    /**
     * Допустимый символ наимеиования.
     */
    private static boolean isNameChar(char c) {
        return nameChars.get(c);
    }

    /**
     * Допустимый символ начала наимеиования.
     */
    private static boolean isNameStart(char c) {
        return nameStartChars.get(c);
    }
    
    private static boolean isSpecialChar(char c) {
        return c<' ' || specialChars.get(c);
    }
    
    private static final BitSet letters = new BitSet();
    private static final BitSet nameChars = new BitSet();
    private static final BitSet nameStartChars = new BitSet();
    private static final BitSet specialChars = new BitSet();
    /** Таблица экранирования для спец. символов. */
    private static final Hashtable<Character, String> specialMap = 
        new Hashtable<Character, String>();

    static {
        
        letters.set('a', 'z'+1);
        letters.set('A', 'Z'+1);
        // 'ё' and 'Ё' lie outside the ranges 'а'..'я' and 'А'..'Я', so they are set separately
        // below.
        letters.set('а', 'я'+1);
        letters.set('А', 'Я'+1);
        letters.set('ё');
        letters.set('Ё');
        
        nameChars.or(letters);
        nameChars.set('0', '9'+1);
        nameChars.set('.');
        nameChars.set('-');
        nameChars.set('_');

        nameStartChars.or(letters);
        nameStartChars.set('_');
        
        // Добавляем спец символы
        registerSpecial('<', "&lt;");
        registerSpecial('>', "&gt;");
        registerSpecial('&', "&amp;");
        registerSpecial('"', "&quot;");
        registerSpecial('\r', "&#13;");
    }  

    private static void registerSpecial(char c, String escape) {
        specialChars.set(c);
        specialMap.put(c, escape);
    }
    
    private static String getEscape(char c) {
        // A char is unsigned, so this matches only U+0000, which is dropped from the output
        // because XML 1.0 allows no reference to it.
        if(c<=0) {
            return "";
        }
        
        // Control chars become decimal references, so tab (9) gives "&#9;" and CR gives "&#13;".
        if(c<' ') {
            return "&#"+(int)c+";";
        }
        
        return specialMap.get(c);
    }

    /** Ссылка на данный сериализатор для анонимного обработчика. */
    private final XMLSerializer self = this;

    /**
     * Получить ContentHandler, записывающий часть данных в данный XMLSerializer.
     * @param newDoc true - записываем отдельный документ, false - дополнение.
     */
    public ContentHandler asContentHandler(final boolean newDoc) {
        return new DefaultHandler() {

            /** Разделить полное имя на префикс и локальное имя. */
            private String[] splitName(String qName, String localName) {
                // The prefix is taken from the qualified name, falling back to localName when the
                // parser leaves qName empty. For example, "p:a" gives {"p","a"}, and "a" gives
                // {null,"a"} because substring(0) keeps the whole name. Namespace URIs are not
                // passed on.
                String name = (qName != null && qName.length() > 0) ? qName : localName;
                int p = name.indexOf(':');
                return new String[] { p < 0 ? null : name.substring(0, p), name.substring(p + 1) };
            }

            @Override
            public void characters(char[] c, int s, int len) throws SAXException {
                try {
                    // Inside this anonymous handler an unqualified characters or startElement
                    // would call the handler's own method, so the calls go through self.
                    self.characters(c, s, len);
                } catch(Exception ex) {
                    // Serializer errors are wrapped because ContentHandler methods may only throw
                    // SAXException.
                    throw new SAXException(ex);
                }
            }

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attr) 
                throws SAXException {
                try {
                    String[] n = splitName(qName, localName);
                    self.startElement(n[0], n[1]);
                    // SAX attribute values go through setAttribute, so they are escaped again on
                    // output.
                    for(int i=0; i<attr.getLength(); i++) {
                        String[] a = splitName(attr.getQName(i), attr.getLocalName(i));
                        self.setAttribute(
                            a[0], a[1], attr.getValue(i));
                    }
                } catch(Exception ex) {
                    throw new SAXException(ex);
                }
            }

            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException {
                try {
                    self.endElement();
                } catch(Exception ex) {
                    throw new SAXException(ex);
                }
            }        

            @Override
            public void startDocument() throws SAXException {
                try {
                    // With newDoc false, the events are added inside the currently open element,
                    // and startDocument and endDocument are ignored so the outer document stays
                    // open. Events that DefaultHandler leaves empty, such as processing
                    // instructions, are not copied.
                    if(newDoc) {
                        self.startDocument();
                    }
                } catch(Exception ex) {
                    throw new SAXException(ex);
                }
            }

            @Override
            public void endDocument() throws SAXException {
                try {
                    if(newDoc) { 
                        self.endDocument();
                    }
                } catch(Exception ex) {
                    throw new SAXException(ex);
                }
            }
            
        };
    }
}
