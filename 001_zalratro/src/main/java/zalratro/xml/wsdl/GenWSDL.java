/*
 * Builds a WSDL document that describes a Java class as an rpc-style, SOAP-encoded service, using
 * the javax.wsdl object model. getWSDL fills one Definition in a fixed order: namespaces, then the
 * schema types gathered into XSDTypes, then request and response messages that read XSDTypes, then
 * a port type that looks those messages up by name, then a binding that looks up the port type,
 * and finally a service that looks up the binding. Each pass walks the class's own declared
 * methods through the same isSoapMethod filter and getMessageName, so messages, operations and
 * binding operations line up. Argument names registered beforehand replace the default argN part
 * names.
 */
package zalratro.xml.wsdl;

import zalratro.utils.JavaUtils;
import zalratro.xml.xsd.TypeDesc;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.wsdl.Binding;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.Types;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLWriter;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class GenWSDL{
	private Class fClass; //Класс для генерации по нему интерфейса
	private String fShortClassName; //Короткое имя класса (без пакетов)

	/**
	 * Maps each parameter or return Class to its registered TypeDesc; getTypes fills it and
	 * setMessages reads it, so it must be built before messages are set.
	 */
	private Hashtable XSDTypes = new Hashtable(); //Список типов из Types для вывода в wsdl
	private String location = ""; //location сервиса
	/**
	 * Keys have the form methodName#position, so overloads with the same name share the argument
	 * name at each position.
	 */
	private Hashtable argNames = new Hashtable(); //Имена аргументов для генерации по интерфейсу
	/**
	 * Created lazily by the first constructor call and shared by all instances; it also parses the
	 * schema fragments held in each TypeDesc.
	 */
	private static DocumentBuilder XMLBuilder = null; //Парсер XML

	public GenWSDL(Class cls) throws Exception{		
		fClass = cls;
		if (XMLBuilder == null) XMLBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		fShortClassName = JavaUtils.getClassShortName(fClass.getName());
	}
	
	public GenWSDL(Class cls, String location) throws Exception {
		this(cls);
		// Without this constructor the soap:address location stays empty.
		this.location = location;
	}

	/**
	 * hlpdoc only owns the DOM elements that are wrapped as extensibility elements; the returned
	 * document is produced by the writer from def.
	 */
	public Document getWSDL() throws Exception {
		WSDLFactory factory = WSDLFactory.newInstance();

		Definition def = factory.newDefinition();
		Document hlpdoc = XMLBuilder.newDocument();
		def.setQName(new QName(fShortClassName));
		
		addNameSpaces(def);
		
		// Must run before setMessages, which dereferences the TypeDesc stored here for every
		// argument and return type.
		def.setTypes(getTypes(def, hlpdoc));

		setMessages(def, hlpdoc);
		
		setPortType(def, hlpdoc);
				
		setBinding(def, hlpdoc);
		
		setService(def, hlpdoc);
		
		WSDLWriter writer = factory.newWSDLWriter();
		return writer.getDocument(def);
	}

	/* Регистрация имени аргумента в генерации
	 * @param methodname - имя метода
	 * @param position - номер аргумента в сигнатуре метода
	 * @param name - имя аргумента
	 */
	public void registerArgName(String methodname, int position, String name){
		// Takes effect only for later getWSDL calls; a name already registered under the same key
		// is replaced.
		argNames.put(methodname + "#" + position, name);
	}
	
	/* Регистрация имен аргументов в генерации
	 * @param names - список, где ключ вида методИмя#Позиция, а значение - имя аргумента
	 * Фактически работает как putAll
	 */
	public void registerArgNames(Hashtable names){
		argNames.putAll(names);
	}	
	

	/* Возврат имени аргумента в генерации
	 * @param methodname - имя метода
	 * @param position - номер аргумента в сигнатуре метода
	 * @return имя для аргумента если оно зарегистрировано, иначе arg+Position
	 */
	public String getArgName(String methodname, int position){
		// Example: for method sum with no name registered at position 1, this yields arg1.
		String argname = (String)argNames.get(methodname + "#" + position);
		if (argname == null)
			argname = "arg" + position;
		return argname;
	}
	

	/*Сервис
	 */
	private void setService(Definition def, Document hlpdoc){
		Service srv = def.createService();
		srv.setQName(new QName("http://www.company.example/svc/ns", fShortClassName + "Service"));
		Port p = def.createPort();
		p.setName(fShortClassName);
		// Must equal the QName that setBinding gives the binding, for example CalcSoapBinding for
		// a short name Calc, or the lookup finds no binding.
		p.setBinding(def.getBinding(new QName("http://www.company.example/svc/ns", fShortClassName + "SoapBinding")));
		ExtensibilityElementImpl elem =  new ExtensibilityElementImpl("wsdlsoap:address", hlpdoc);
		// Stays empty unless the two-argument constructor set a location.
		elem.getElement().setAttribute("location", location);
		p.addExtensibilityElement(elem);
		srv.addPort(p);
		def.addService(srv);		
	}

	/* Установка всех биндингов и их операций
	 */ 
	private void setBinding(Definition def, Document hlpdoc){
		Binding bind = def.createBinding();
		bind.setQName(new QName("http://www.company.example/svc/ns", fShortClassName + "SoapBinding"));
		// Resolves the port type that setPortType registered under the same target-namespace
		// QName, so setPortType must run first.
		bind.setPortType(def.getPortType(new QName("http://www.company.example/svc/ns", fShortClassName)));
		
		ExtensibilityElementImpl elem =  new ExtensibilityElementImpl("wsdlsoap:binding", hlpdoc);
		elem.getElement().setAttribute("style", "rpc");
		elem.getElement().setAttribute("transport", "http://schemas.xmlsoap.org/soap/http");
		bind.addExtensibilityElement(elem); 

		Method[] m = fClass.getDeclaredMethods();
		for (int i = 0; i < m.length; i++) {
			if (isSoapMethod(m[i])) {
				BindingOperation bo = def.createBindingOperation();
				bo.setName(m[i].getName());

				elem = new ExtensibilityElementImpl("wsdlsoap:operation", hlpdoc);
				// Every operation gets the same empty soapAction.
				elem.getElement().setAttribute("soapAction","");
				bo.addExtensibilityElement(elem); 
								
				BindingInput in = def.createBindingInput();
				// Named like the Input in setPortType, so this binding input pairs with that
				// operation's input.
				in.setName(getMessageName(m[i]) + "Request");
				elem = new ExtensibilityElementImpl("wsdlsoap:body", hlpdoc);
				// Request and response bodies both use SOAP encoding in the service's target
				// namespace.
				elem.getElement().setAttribute("encodingStyle", "http://schemas.xmlsoap.org/soap/encoding/");
				elem.getElement().setAttribute("namespace", "http://www.company.example/svc/ns");
				elem.getElement().setAttribute("use", "encoded");									
				
				in.addExtensibilityElement(elem);
				
				bo.setBindingInput(in);
				
				BindingOutput out = def.createBindingOutput();
				out.setName(getMessageName(m[i]) + "Response");				
				elem = new ExtensibilityElementImpl("wsdlsoap:body", hlpdoc);
				elem.getElement().setAttribute("encodingStyle", "http://schemas.xmlsoap.org/soap/encoding/");
				elem.getElement().setAttribute("namespace", "http://www.company.example/svc/ns");
				elem.getElement().setAttribute("use", "encoded");
					
				out.addExtensibilityElement(elem);
				
				bo.setBindingOutput(out);
				
				bind.addBindingOperation( bo);
			}
		}	
		
		// Marks the binding as defined in this document, not merely referenced.
		bind.setUndefined(false);
		def.addBinding(bind);
	}
	
	/* Установка всех операций в TypePort
	 */
	private void setPortType(Definition def, Document hlpdoc){
		PortType pt = def.createPortType();
		pt.setQName(new QName("http://www.company.example/svc/ns", fShortClassName));

		
		Method[] m = fClass.getDeclaredMethods();
		for (int i = 0; i < m.length; i++) {
			if (isSoapMethod(m[i])) {
				Operation op = def.createOperation();
				op.setName(m[i].getName());
				
				//установка порядка параметров
				Class[] args = m[i].getParameterTypes();
				// The ordering lists part names in signature order; it calls getArgName exactly as
				// setMessages does, so these names match the request parts.
				if (args.length > 0){
					java.util.Vector v = new java.util.Vector();
					for (int j = 0; j < args.length; j++) {
						v.add(getArgName(m[i].getName(), j));
					}
					op.setParameterOrdering(v);
				}
				
				Input in = def.createInput();
				String message = getMessageName(m[i]) + "Request";
				in.setName(message);
				// setMessages registered messages under QNames with no namespace, so this lookup
				// must use a bare QName too.
				in.setMessage(def.getMessage(new QName(message)));
				op.setInput(in);
				
				Output out = def.createOutput();
				message = getMessageName(m[i]) + "Response";
				out.setName(message);				
				out.setMessage(def.getMessage(new QName(message)));
				op.setOutput(out);
				
				op.setUndefined(false);
				pt.addOperation(op);
			}
		}
		
		pt.setUndefined(false);
		def.addPortType(pt);
	}

	/* Выставляет сообщения Request и Response для каждого public метода класса
	 */
	private void setMessages(Definition def, Document hlpdoc){
		Method[] m = fClass.getDeclaredMethods();
		for (int i = 0; i < m.length; i++) {
			if (isSoapMethod(m[i])) {
				Message mes = def.createMessage();
				// Messages get a QName with no namespace, unlike the port type, binding and
				// service.
				mes.setQName(new QName(getMessageName(m[i]) + "Request"));
				 				
				Class[] args = m[i].getParameterTypes();
				for (int j = 0; j < args.length; j++) {
					Part p = def.createPart();
					p.setName(getArgName(m[i].getName(), j));

					// Relies on getTypes having stored a TypeDesc for every argument class of a
					// method that passes isSoapMethod.
					TypeDesc xsddef = (TypeDesc)XSDTypes.get(args[j]);
					p.setTypeName(new QName(xsddef.getTypeQName()));

					mes.addPart(p);
				}
				mes.setUndefined(false);
				def.addMessage(mes);

				mes = def.createMessage();
				mes.setQName(new QName(getMessageName(m[i]) + "Response"));
				
				if (m[i].getReturnType() != void.class) {
					Part p = def.createPart();
					// The return part is named after the method plus Return, for example
					// sumReturn; a void method gets a response message with no parts.
					p.setName(m[i].getName() + "Return");
					
					TypeDesc xsddef = (TypeDesc)XSDTypes.get(m[i].getReturnType());
					p.setTypeName(new QName(xsddef.getTypeQName()));

					mes.addPart(p);
				}
				
				mes.setUndefined(false);
				def.addMessage(mes);				
			}
		}		
	}

	/* Выставляет список типов, которые перечислены в возврате методов или аргументов методов 
	 * Занимается сбором всех необходимых типов. Ничего не может протянуть мимо Types. 
	 */
	private Types getTypes(Definition def, Document hlpdoc) throws Exception{
		// Cleared so that a repeated getWSDL call rebuilds the map from the current registry.
		XSDTypes.clear();
		Types tp = def.createTypes();
		// The schema element's default namespace is XML Schema, and it imports the SOAP encoding
		// namespace so that encoded types can be referenced.
		ExtensibilityElementImpl elem_schema =  new ExtensibilityElementImpl("schema", hlpdoc);
		elem_schema.getElement().setAttribute("targetNamespace", "http://schemas.xmlsoap.org/soap/encoding/");
		elem_schema.getElement().setAttribute("xmlns", "http://www.w3.org/2001/XMLSchema");
		ExtensibilityElementImpl elem =  new ExtensibilityElementImpl("import", hlpdoc);
		elem.getElement().setAttribute("namespace", "http://schemas.xmlsoap.org/soap/encoding/");
		elem_schema.getElement().appendChild(elem.getElement());
		
		Method[] m = fClass.getDeclaredMethods();
		for (int i = 0; i < m.length; i++) {
			if (isSoapMethod(m[i])) {
				Class[] args = m[i].getParameterTypes();
				for(int j = 0; j < args.length; j++){
					// Each class is looked up once even when several methods use it, so each
					// type's schema fragment is appended only once below.
					if (XSDTypes.get(args[j]) == null)
						XSDTypes.put(args[j], zalratro.xml.xsd.Types.getRegisterClass(args[j]));
				}
				if (m[i].getReturnType() != void.class && XSDTypes.get(m[i].getReturnType()) == null)
					XSDTypes.put(m[i].getReturnType(), zalratro.xml.xsd.Types.getRegisterClass(m[i].getReturnType()));
			}
		}	
			

		Enumeration e = XSDTypes.elements();
		while(e.hasMoreElements()){
			TypeDesc tdsc = (TypeDesc)e.nextElement();
			//Заносим wsdl из TypeDesc в узел
			if (!tdsc.getWsdl().equals("")){
				// getBytes encodes the fragment with the platform default charset before the
				// parser reads it back.
				ByteArrayInputStream st = new ByteArrayInputStream(tdsc.getWsdl().getBytes());
				Document doc = XMLBuilder.parse(st);
				// The parsed node belongs to another document, so importNode deep-copies it into
				// hlpdoc before it can be appended; only the parsed document's first child is
				// taken.
				elem_schema.getElement().appendChild(hlpdoc.importNode(doc.getFirstChild(), true));
			}
		}
		tp.addExtensibilityElement(elem_schema);
		
		return tp;
	}
	
	/* Метод вызывается через SOAP: он публичный, а типы его аргументов и результата зарегистрированы в Types
	 */
	private static boolean isSoapMethod(Method m) {
		// getDeclaredMethods excludes inherited methods, and this check also drops non-public
		// ones, so only public methods the class declares itself are exposed.
		if (!Modifier.isPublic(m.getModifiers()))
			return false;
		// A method qualifies only if every parameter type, and the return type when it is not
		// void, is registered in Types.
		for (Class arg : m.getParameterTypes())
			if (zalratro.xml.xsd.Types.getRegisterClass(arg) == null)
				return false;
		return m.getReturnType() == void.class || zalratro.xml.xsd.Types.getRegisterClass(m.getReturnType()) != null;
	}

	/* Имя сообщений метода: к имени перегруженного метода добавляется число его аргументов
	 */
	private String getMessageName(Method m) {
		// Example: with SOAP methods add(int) and add(int,int), this returns add1 and add2, while
		// a lone get stays get; overloads that fail isSoapMethod do not count.
		for (Method t : fClass.getDeclaredMethods())
			if (!t.equals(m) && t.getName().equals(m.getName()) && isSoapMethod(t))
				return m.getName() + m.getParameterCount();
		return m.getName();
	}

	/* Проставка пространств имен
	 */
	private void addNameSpaces(Definition def){
		// The target namespace and the tns prefix share one URI, the same one used in the QNames
		// of the port type, binding and service.
		def.setTargetNamespace("http://www.company.example/svc/ns");
		def.addNamespace("tns", "http://www.company.example/svc/ns");
		def.addNamespace("wsdlsoap", "http://schemas.xmlsoap.org/wsdl/soap/");
		def.addNamespace("wsdl", "http://schemas.xmlsoap.org/wsdl/");
		def.addNamespace("soapenc", "http://schemas.xmlsoap.org/soap/encoding/");
		def.addNamespace("xsd", "http://www.w3.org/2001/XMLSchema");		
	}
	

}
