package zalratro.xml.soap;

import zalratro.xml.NSConsts;
import zalratro.xml.Utils;
import zalratro.xml.xsd.Convert;
import zalratro.xml.xsd.TypeDesc;
import zalratro.xml.xsd.Types;
import zalratro.xml.xsd.conv.ArrayObjectConv;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/* Класс для хранения XSD типа и JAVA значения
 */
public class SOAPValue {
	private TypeDesc fTypeDesc = null; //Тип XSD
	private Object value = null; //Значение typeDesc
	
	/* Конструктор по JAVA классу
	* @param cls - JAVA-класс
	* @throws ClassNotFoundException - Тип не найден среди зарегистрированных
	*/	
	public SOAPValue(Class cls) throws ClassNotFoundException{
		fTypeDesc = getTypeDesc(cls);	
	}
	

	/* Конструктор по SOAP-узлу
	* @param elem - SOAP-узел
	* @throws Exception
	* Считывает из узла аттрибут с XSD типом, который конвертирует в JAVA-класс исходя из xsd, 
	* зарегистрированного в Types.
	* При наличии класса в аттрибуте class и значении атрибута типа type="Object" использует этот класс,
	* если его разрешает Types.forName
	*/
	public SOAPValue(SOAPElement elem) throws Exception{
		String sType = "xsd:anyType"; 
		
		Node nd = ((NodeImpl)elem).getNode();
		if (Utils.nodeIs(nd, "http://schemas.xmlsoap.org/soap/encoding/")){
			//Определение типа в пространстве имен для енкодированных типов SOAP
			sType = "xsd:"+nd.getLocalName();
		}else{ //Ищем аттрибут type
			Node ndattr = nd.getAttributes().getNamedItemNS("http://www.w3.org/2001/XMLSchema-instance", "type");
			if (ndattr !=null){
				sType = ndattr.getNodeValue();
				//Замена в типе префикса из элемента на префикс из Types
				sType = convertNSPrefix(elem, sType); 
				//JAVA класс проставлен как аттрибут class
				if ("Object".equalsIgnoreCase(new NameImpl(sType).getLocalName())){
					Node ncls = nd.getAttributes().getNamedItem("class");
					if (ncls!=null){
						fTypeDesc = new TypeDesc("tns", ncls.getNodeValue(), Types.forName(ncls.getNodeValue()), 0);
						fTypeDesc.setConverter(findType("tns:Object").getConverter());				
						return;
					}
				//Проверка на соответствие массиву	
				}else if ("Array".equalsIgnoreCase(new NameImpl(sType).getLocalName())){
					ndattr = nd.getAttributes().getNamedItemNS("http://schemas.xmlsoap.org/soap/encoding/", "arrayType");
					if ( ndattr == null ){
						throw new ClassNotFoundException("Тип " + sType + " не доопределен. Необходимо использовать <enc:arrayType> для определения типа элемента массива");
					}
					
					StringTokenizer st = new StringTokenizer(new NameImpl(ndattr.getNodeValue()).getLocalName());
					String locArrType = st.nextToken("[");
					sType = "xsd:Array_of_"+locArrType;
					fTypeDesc = Types.getRegisterClass(sType);
					if (fTypeDesc != null) return; //Массив уже создавался
					
					TypeDesc itemtd = getTypeDesc(locArrType);
					Class cls;
					if (itemtd != null)
						cls = itemtd.getJavaClass();
					else
						cls = Types.forName(locArrType);
					
					String nameCls;
					if (cls.isPrimitive())
						nameCls = "["+cls.getName();
					else
						nameCls = "[L" + cls.getName() + ';';
					fTypeDesc = new TypeDesc("xsd", "array", Class.forName(nameCls),0);
					fTypeDesc.setConverter(new ArrayObjectConv(fTypeDesc));		
					return;						
				}
			}
		}
		fTypeDesc = findType(sType);
	}
	
	/*
	* @return true, если это массив
	*/	
	public boolean isArray(){
		return fTypeDesc.getJavaClass().isArray();
	}

	/*
	* @return Класс в JAVA
	*/	
	public Class getCls(){
		return fTypeDesc.getJavaClass();
	}
	
	/*
	* @return SOAPValue в JAVA виде
	*/	
	public Object getValue(){
		return value;
	}
	
	/* Устанавливает значение в JAVA виде
	* @param value - значение в JAVA виде
	*/	
	public void setValue(Object value) {
		this.value = value;
	}
	
	/* Устанавливает значение по узлу DOM.
	* Конвертирует в JAVA-значение по ранее установленному типу.
	* @param elem - элемент с преобразуемым значением
	* @throws Exception - нет конверторов для типа или/и ошибка конвертирования
	*/	
	public void setValue(Element elem) throws Exception {
		checkConvertor();
		value = fTypeDesc.getConverter().node2Java(elem);
	}
	
	/* Устанавливает значение по узлу SOAP.
	* Конвертирует в JAVA-значение по ранее установленному типу.
	* @param elem - элемент с преобразуемым значением
	* @throws Exception - нет конверторов для типа или/и ошибка конвертирования
	*/	
	public void setValue(SOAPElement elem) throws Exception {
		checkConvertor();
		value = fTypeDesc.getConverter().SOAP2Java(elem);
	}		

	/* Устанавливает значение по узлу SOAP.
	* Конвертирует в JAVA-значение переданным конвертором.
	* @param elem - элемент с преобразуемым значением
	* @param conv - конвертор, который надо использовать
	* @throws Exception - ошибка конвертирования
	*/	
	public void setValue(SOAPElement elem, Convert conv) throws Exception {
		value = conv.SOAP2Java(elem);
	}		
	
	/* Создание DOM-элемента по полям класса. 
	* @param doc - документ
	* @param name - имя элемента DOM
	* @return полученный элемент
	* @throws SOAPException
	*/	
	public Element createElement(Document doc, String name) throws SOAPException {
		checkConvertor();
		return fTypeDesc.getConverter().java2Node(name, doc.getDocumentElement(), value);
	}
	
	
	/* Создание SOAP-элемента по полям класса. 
	* @param doc - документ
	* @param name - имя элемента SOAP
	* @return полученный элемент
	* @throws Exception
	*/	
	public SOAPElement createSOAPElement(SOAPMessage doc, String name) 
		throws Exception{
		checkConvertor();
		return fTypeDesc.getConverter().java2SOAP(name, doc, value);
	}	

	/* Поиск TypeDesc по классу.
	 * Если не может найти, то пытается назад сконструировать тип для tns.
	 * @param cls - класс
	 * @return найденый описатель или null
	 **/
	public static TypeDesc getTypeDesc(Class cls){
		TypeDesc rObj;
		TypeDesc r = null;
		try {
			rObj = findType("tns:Object");
		} catch (ClassNotFoundException e1) {
			rObj = null;
		}
		try{
			return findType(cls);
		}catch(ClassNotFoundException e){
			if (rObj != null){
				r = new TypeDesc("tns", cls.getName(), cls, 0);
				r.setConverter(rObj.getConverter());
			}
		}
		return r;
	}
	
	/* Поиск TypeDesc по XSD типу.
	 * @param sType - строка с XSD типом
	 * @return найденый описатель или null
	 **/	
	private static TypeDesc getTypeDesc(String sType){
		TypeDesc tdsc = Types.getRegisterClass(sType);
		if (tdsc == null && sType.indexOf(':') < 0){ //Если тип без пространства имен - пытаемся поискать в разных
			tdsc = Types.getRegisterClass("xsd:"+sType);
			if (tdsc == null) tdsc = Types.getRegisterClass("soapenc:"+sType);
			if (tdsc == null) tdsc = Types.getRegisterClass("tns:"+sType);
		}		
		return tdsc;
	}
	
	/* Поиск TypeDesc по XSD типу.
	 * @param sType - строка с XSD типом
	 * @return найденый описатель
	 * @throws ClassNotFoundException - не найден тип
	 **/	
	private static TypeDesc findType(String sType) 
		throws ClassNotFoundException{
		TypeDesc tdsc = getTypeDesc(sType);
		if (tdsc == null) throw new ClassNotFoundException("Тип "+sType+" не найден среди зарегестрированных типов");				
		return tdsc;
	}

	/* Поиск TypeDesc по классу.
	 * @param cls - класс
	 * @return найденый описатель
	 * @throws ClassNotFoundException
	 **/	
	private static TypeDesc findType(Class cls) throws ClassNotFoundException{
		TypeDesc tdsc = zalratro.xml.xsd.Types.getRegisterClass(cls);
		if (tdsc == null) throw new ClassNotFoundException("Java тип "+cls.getName()+" не найден среди зарегестрированных типов");				
		return tdsc;
	}
	
	/* Проверка на установленный конвертор для класса. 
	* Генерит исключение при отсутствии 
	* @throws SOAPException
	*/	
	private void checkConvertor() throws SOAPException{
		if (fTypeDesc.getConverter() ==null)
			throw new SOAPException("Для типа "+fTypeDesc.getTypeQName()+" отсутствует конвертор");	
	}	
	
	/* Замена в типе префикса из элемента на префикс из Types, если префикс не совпадает
	 */
	private static String convertNSPrefix(SOAPElement elem, String value) throws Exception{
		Name n = new NameImpl(value);
		if (n.getPrefix() == null) return value;
		
		String r;
		//Проверяем, что префикс соответствует стандартному и поэтому соответствет значению в Types
		r = NSConsts.getRegNSUri(n.getPrefix());
		if (r != null) return value;
		
		//Получаем все назначения префиксов через xmlns
		Hashtable ns = getAllAttrNameSpaces(elem);
		r = (String)ns.get(n.getPrefix());
		if (r == null) throw new Exception("Не распознан префикс пространства имен "+n.getPrefix());
		//Переводим полученный URI в префикс из списка Types
		String prefix = NSConsts.getRegNSPrefix(r);
		if (prefix == null) throw new Exception("Префикс пространства имен "+n.getPrefix()+" не связан с каким-либо зарегистрированным пространством");
		return prefix+':'+n.getLocalName();
	}
	/*
	 * Функция для получения всех назначений пространств имен для всех аттрибутов, начиная с первого узла и вверх
	 * @param el - узел
	 * @return Hashtable with prefix - value
	 */
	private static Hashtable getAllAttrNameSpaces(SOAPElement el){
		Hashtable ns = new Hashtable();
		while(el != null){
			Iterator itr = el.getNamespacePrefixes();
			while(itr.hasNext()){
				String n = (String)itr.next();
				ns.put(n, el.getNamespaceURI(n));			
			}
			el = el.getParentElement();
		}
		return ns;
	}
	
	
}// end class
