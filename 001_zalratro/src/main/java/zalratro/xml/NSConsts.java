/*
 * Holds namespace URIs and prefixes for SOAP, WSDL and XML Schema, plus a two-way prefix and URI
 * registry kept in two static tables. The static block fills the registry with seven pairs at
 * class load, using the 1.1 and 2001 variants that the DEFAULT constants also alias. The 1.2 and
 * older schema constants exist but are not registered. registerNS can add or replace pairs at run
 * time, and both lookups return null for anything never registered.
 */
package zalratro.xml;

import java.util.Hashtable;

public class NSConsts
{
	// Стандартные пространства имен
   public static final String URL_NAME_SPACE_GELIOS = "http://www.zalratro.biz/cbos/ns";

   // WSDL SOAP related namespace
   public static final String URL_WSDL11_SOAP = "http://schemas.xmlsoap.org/wsdl/soap/";
   public static final String URL_WSDL12_SOAP = "http://schemas.xmlsoap.org/wsdl/soap12/";
   public static final String URL_WSDL_DEFAULT = URL_WSDL11_SOAP;

   // SOAP related namespace
   public static final String URL_SOAP_ENVELOPE11 = "http://schemas.xmlsoap.org/soap/envelope/";
   public static final String URL_SOAP_ENVELOPE12 = "http://www.w3.org/2002/06/soap-envelope/";
   public static final String URL_SOAP_ENVELOPE_DEFAULT = URL_SOAP_ENVELOPE11;

   // WSDL related namespace
   public static final String URL_WSDL11 = "http://schemas.xmlsoap.org/wsdl/";

   // SOAP ENCODING related namespace
   public static final String URL_SOAP11_ENC = "http://schemas.xmlsoap.org/soap/encoding/";
   public static final String URL_SOAP12_ENC = "http://www.w3.org/2002/12/soap-encoding";
   public static final String URL_SOAP12_NOENC = "http://www.w3.org/2002/12/soap-envelope/encoding/none";
   public static final String URL_DEFAULT_SOAP_ENC = URL_SOAP11_ENC;

   // SOAP HTTP TRANSPORT related namespace
   public static final String URL_SOAP_TRANSPORT_HTTP = "http://schemas.xmlsoap.org/soap/http";

   // XML Schema related namespace
   public static final String URL_1999_SCHEMA_XSD = "http://www.w3.org/1999/XMLSchema";
   public static final String URL_2000_SCHEMA_XSD = "http://www.w3.org/2000/10/XMLSchema";
   public static final String URL_2001_SCHEMA_XSD = "http://www.w3.org/2001/XMLSchema";
   public static final String URL_DEFAULT_SCHEMA_XSD = URL_2001_SCHEMA_XSD;

   // XML Schema instance namespace
   public static final String URL_2001_XSI = "http://www.w3.org/2001/XMLSchema-instance";

   // Namespace prefixes
   public static final String NS_PREFIX_TNS = "tns";
   public static final String NS_PREFIX_WSDL_SOAP = "wsdlsoap";
   public static final String NS_PREFIX_WSDL = "wsdl";
   public static final String NS_PREFIX_SOAP_ENC = "soapenc";
   public static final String NS_PREFIX_SCHEMA_XSD = "xsd";
   public static final String NS_PREFIX_SOAP_ENVELOPE = "env";
   public static final String NS_PREFIX_XSI = "xsi";

   /**
    * Maps prefix to URI, while fPrefix holds the reverse; both are written only through
    * registerNS, so they stay in step for one-to-one pairs.
    */
   private static Hashtable fUris = new Hashtable();
   private static Hashtable fPrefix = new Hashtable();

   // Register standard namespaces
   static
   {
	   registerNS(NS_PREFIX_TNS,URL_NAME_SPACE_GELIOS);
	   registerNS(NS_PREFIX_WSDL_SOAP,URL_WSDL11_SOAP);
	   registerNS(NS_PREFIX_WSDL,URL_WSDL11);
	   registerNS(NS_PREFIX_SOAP_ENC,URL_SOAP11_ENC);
	   registerNS(NS_PREFIX_SCHEMA_XSD,URL_2001_SCHEMA_XSD);
	   registerNS(NS_PREFIX_SOAP_ENVELOPE,URL_SOAP_ENVELOPE11);
	   registerNS(NS_PREFIX_XSI,URL_2001_XSI);
   }

   public static void registerNS(String prfx, String uri)
   {
      // Hashtable rejects null keys and values, so a null prefix or uri throws
      // NullPointerException. Re-registering a prefix with a new uri leaves the old uri still
      // mapped to that prefix, and registering one uri under two prefixes makes getRegNSPrefix
      // return the later one.
      fUris.put(prfx, uri);
      fPrefix.put(uri, prfx);
   }
   public static String getRegNSPrefix(String uri)
   {
      return (String)fPrefix.get(uri);
   }
   public static String getRegNSUri(String prefix)
   {
      return (String)fUris.get(prefix);
   }
}
