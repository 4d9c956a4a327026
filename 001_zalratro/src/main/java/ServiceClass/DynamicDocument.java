/*
 * Builds one XML DOM document, rooted at a "fullXML" element, that gathers the data for a page
 * from several sources: session properties, the current date, the logged-in user, HTTP request
 * parameters, request-path info, SQL query results, Java generator classes and remote XML URLs.
 * setStandardElements fills the fixed sections. importSQL, importJava and importXML each append
 * one data block described by a template object. Before running a query, importSQL rewrites G_*
 * filter functions in the SQL text. It then resolves each named parameter through a prefix such as
 * USERINFO__ or HTTP__, runs the query through GSQL2DOM and closes the connection. Subclasses
 * supply how local and database XML sources are imported.
 */
package ServiceClass;

import Servlets.RequestInfo;

import zalratro.utils.DateFormatPool;
import zalratro.utils.HttpServletRequestWrapper;
import zalratro.utils.HttpSessionUtils;
import zalratro.utils.XmlUtils;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class DynamicDocument
{
    private static final Logger logger = Logger.getLogger( DynamicDocument.class.getName() );
    protected final Document document;

    /**
     * Built once when the class loads and shared by every instance. A failure here becomes a
     * RuntimeException, so the class cannot initialise at all.
     */
    private static final DocumentBuilder documentBuilder;
    static {
        try {
            documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch ( Exception ex ) {
            throw new RuntimeException( ex );
        }
    }

    /**
     * Day.month.year formatting, used both for the CYRRDATE element and for the CYRRDATE__date
     * query parameter.
     */
    private static final DateFormatPool dateFormat = new DateFormatPool( "dd.MM.yyyy" );

    /**
     * Starts each instance with an empty document whose only element is the "fullXML" root. Every
     * later section and import is appended under that root.
     */
    public DynamicDocument() throws Exception
    {
        this.document = documentBuilder.newDocument();
        document.appendChild( document.createElement( "fullXML" ) );
    }

    public Document getDocument()
    {
        return document;
    }
    
    /**
     * Subclass hook called by importXML for the local URL type.
     */
    protected abstract void importLocal( final XMLData tmp ) throws Exception;
    /**
     * Subclass hook called by importXML for the database URL type.
     */
    protected abstract void importDB( final XMLData tmp ) throws Exception;
    
    public DOMSource getDOMSource() {
        return new DOMSource( document );
    }

    /**
     * GLOBAL, CYRRDATE, USERINFO and HTTP are removed before they are re-added, so calling this
     * again refreshes those sections instead of duplicating them.
     */
    public void setStandardElements( final HttpServletRequest req ) throws Exception {
        final Document doc = getDocument();
        final Element root = doc.getDocumentElement();

        // GLOBAL
        XmlUtils.removeChildElements( root, "GLOBAL" );
        final Element global = (Element)root.appendChild( doc.createElement( "GLOBAL" ) );

        // Each session property becomes an element named after its key, holding its value as text.
        // Keys and values are cast to String.
        final Hashtable<?, ?> p = HttpSessionUtils.getProperties( req.getSession() );
        for( Enumeration<?> e = p.keys(); e.hasMoreElements(); )
        {
            final String name = (String)e.nextElement();
            final String value = (String)p.get( name );
            global.appendChild( doc.createElement( name ) ).appendChild( doc.createTextNode( value ) );
        }

        // CYRRDATE
        XmlUtils.removeChildElements( root, "CYRRDATE" );
        ( (Element)( root.appendChild( doc.createElement( "CYRRDATE" ) ) ) ).setAttribute( "date", dateFormat.format( new Date() ) );

        // USERINFO
        XmlUtils.removeChildElements( root, "USERINFO" );
        final GUserInfo userInfo = HttpSessionUtils.getUserInfo( req.getSession() );
        // With no user in the session, the USERINFO section is left out entirely rather than added
        // empty.
        if( userInfo != null )
        {
            final Element element = (Element)root.appendChild( doc.createElement( "USERINFO" ) );
            element.setAttribute( "user_familyname", userInfo.user_familyname );
            element.setAttribute( "user_firstname", userInfo.user_firstname );
            element.setAttribute( "user_surname", userInfo.user_surname );
            element.setAttribute( "user_id", userInfo.user_id );
            // Copying into a HashSet yields one role element per distinct role name, in the set's
            // iteration order.
            for( String roleName : new HashSet<String>(userInfo.roles()) )
            {
                Element roleEl = doc.createElement( "role" );
                roleEl.setAttribute( "name", roleName );
                element.appendChild( roleEl );
            }
        }

        // HTTP
        XmlUtils.removeChildElements( root, "HTTP" );
        Element http = (Element)doc.getDocumentElement().appendChild( doc.createElement( "HTTP" ) );
        // Each value of each parameter becomes its own element carrying a value attribute. For
        // example, ?id=1&id=2 produces two id elements under HTTP.
        for( Map.Entry<String, String[]> e : (Set<Map.Entry<String, String[]>>)
                req.getParameterMap().entrySet() )
        {
            final String name = e.getKey();
            final String[] values = e.getValue();
            // The try wraps all values of one parameter. An invalid name fails on the first
            // createElement, so none of that parameter's values are added, while the other
            // parameters still are.
            try
            {
                if( values != null )
                {
                    for( String value : values )
                    {
                        Element tmp = (Element)http.appendChild( doc.createElement( name ) );
                        tmp.setAttribute( "value", value );
                    }
                }
            }
            catch( DOMException e2 ) {
                // parameters whose names are not valid element names are skipped
            }
        }

        // REQUESTINFO
        RequestInfo reqInfo = RequestInfo.getRequestInfo( req );
        // requestpath and resourcepath are set only when non-null, so consumers must treat a
        // missing attribute as absent.
        if( reqInfo != null )
        {
            Element tmp = doc.createElement( "REQUESTINFO" );
            tmp.setAttribute( "resourcename", reqInfo.getResourceName() );
            if ( reqInfo.getRequestPath() != null ) {
                tmp.setAttribute( "requestpath", reqInfo.getRequestPath() );
            }
            if ( reqInfo.getResourcePath() != null ) {
                tmp.setAttribute( "resourcepath", reqInfo.getResourcePath() );
            }
            root.appendChild( tmp );
        }
    }

    /**
     * Deep-copies only the element items of a node list from another document into node. Text,
     * comment and other node kinds are skipped. A null node or list does nothing.
     */
    public void importNodes(final Node node, final NodeList list)
    {
        if( node == null || list == null ) return;
        for( int i = 0; i < list.getLength(); i++ ) {
            if( !XmlUtils.isElement( list.item( i ) ) ) continue;
            node.appendChild( document.importNode( list.item( i ), true ) );
        }
    }
    
    /**
     * The order matters. replaceFunc runs first because a ranged G_DATE_IN adds _start and _end
     * values to predefinedParams. Range parameters are then split, the SQL is parsed so its
     * parameter names are known, paging and locale settings are applied, parameters are resolved,
     * and only then is a connection opened.
     */
    public void importSQL( final SQLData tmp, final HttpServletRequest req,
            final GResourceLocator locator ) throws Exception
    {
        HashMap<String, Object> predefinedParams = new HashMap<String, Object>();
        String sql = replaceFunc( tmp.sql, req, predefinedParams );
        
        // Each range parameter value is split on " - ". For example, range=10 - 20 gives
        // range_start=10 and range_end=20. Values without the separator are skipped, and pieces
        // after the second are ignored.
        for (String diapason : tmp.diapasons) {
            String parameterValue = req.getParameter( diapason );
            if ( parameterValue == null ) {
                continue;
            }
            
            String [] diapasonEdges = parameterValue.split(" - ");
            if (diapasonEdges.length < 2) {
                continue;
            }   

            
            predefinedParams.put(diapason + "_start", diapasonEdges[0]);
            predefinedParams.put(diapason + "_end", diapasonEdges[1]);
        }


        
        
        // Parsing must come before parameter resolution, because getParamNames lists the names the
        // query actually uses.
        final GSQL2DOM sql2dom = tmp.sql2dom(sql);
        List<String> pn = sql2dom.getParamNames();
        // проставляем параметры чтения строк
        if (tmp.fromIndex != null) {
            // fromIndex is either a literal number or ":name", which reads the request parameter
            // name. A non-numeric value is ignored and the default start is kept.
            String s = tmp.fromIndex.startsWith(":") ? req.getParameter(tmp.fromIndex.substring(1)) : tmp.fromIndex;
            if (s != null) {
                try {
                    sql2dom.setFromIndex(Integer.parseInt(s));
                } catch(NumberFormatException e) {
                    // ignore;
                }
            }
        }
        if (tmp.maxrows != null) {
            // maxrows is a ";"-separated list of candidates, and the first non-empty one wins. For
            // example, ":rows;50" uses request parameter rows when it is given and non-empty,
            // otherwise 50. If all candidates are empty, the last one is still parsed, and an
            // unparsable result is ignored.
            String[] params = tmp.maxrows.split(";");
            String s = null;
            for (String param: params) {
                s = param.startsWith(":") ? req.getParameter(param.substring(1)) : param;
                if (s != null && s.length() != 0)
                    break;
            }
            if (s != null) {
                try {
                    sql2dom.setMaxRows(Integer.parseInt(s));
                } catch(NumberFormatException e) {
                    // ignore;
                }
            }
        }
        // проставляем пользовательские настройки 
        if (tmp.timeZone != null)
            sql2dom.setTimeZone( TimeZone.getTimeZone(tmp.timeZone) );
        // The locale string is passed to the single-argument Locale constructor, so it is read as
        // a language code.
        if (tmp.locale != null)
            sql2dom.setLocale( new Locale( tmp.locale ) );
        if (tmp.decimalSeparator != null)
            sql2dom.setDecimalSeparator( tmp.decimalSeparator );        
        if (tmp.groupingSeparator != null)
            sql2dom.setGroupingSeparator( tmp.groupingSeparator );
        
        // проставляем параметры sql запроса 
        Map<String, Object> params = new HashMap<String, Object>();  
        for (int i = 0; i < pn.size(); i++) {            
            String name = pn.get(i);
            // The name is split on the first "__". For example, USERINFO__user_id gives prefix
            // USERINFO and name user_id, and XPATH__a__b keeps "a__b" as the name.
            String[] code = name.split( "__", 2 );
            Object val;
            // A name with no "__", or with an unknown prefix, is looked up as a session property
            // first and then as an HTTP parameter, and is used whole.
            if (code.length > 1 && ParamPrefix.isValidPrefix(code[0])) {
                final String prefix = code[0];
                val = getParameterValue( ParamPrefix.valueOf( prefix ), code[1], req );
            } else {
                val = getGlobalParameter( req, name );
                if( val == null ) val = getHttpParameter( req, name );
            }
            // Parameters that resolve to null are left out of the map rather than bound as null.
            if (val != null)
                params.put( name, val );
        }
        // Range values collected above override any same-named parameter resolved from the SQL.
        params.putAll( predefinedParams );
        sql2dom.setParams( params );

        // tmp.alias selects a named connection. Without one, the root connection is used.
        final Connection connection = (tmp.alias != null) ? locator.getConnection( tmp.alias ) : locator.getRootConnection();
        try {
            sql2dom.setConnection( connection );

            // The query output is built as nodes of this document, and the template's own child
            // nodes are then appended to the node it returns.
            final Node node = sql2dom.getOutputAsDom( document );

            importNodes( node, tmp.nodes );
        } finally {
            // Closed in finally, so a failing query or import still releases the connection.
            connection.close();
        }
    }

    /**
     * Заменяет в тексте запроса функции G_DATE_IN, G_EQUAL_OR_TRUE, G_LIKE_OR_TRUE,
     * G_GREATER_OR_TRUE, G_LOWER_OR_TRUE, G_GREATER_EQUAL_OR_TRUE и G_LOWER_EQUAL_OR_TRUE
     * вида FUNC(:parameterName,fieldName) на SQL-условия; при пустом параметре - на 1=1.
     */
    private String replaceFunc( String sql, HttpServletRequest req, HashMap<String, Object> predefinedParams )
    {        
        // Group 1 is the parameter name after the colon, up to the comma. Group 2 is the field
        // expression, which may contain one level of nested parentheses. For example,
        // G_EQUAL_OR_TRUE(:name,lower(t.name)) gives "name" and "lower(t.name)".
        Pattern gDateIn = Pattern.compile( "G_DATE_IN\\(:([^,()]*),([^()]*(?:\\([^()]*\\)[^()]*)*)\\)" );
        Matcher gDateInMatcher = gDateIn.matcher( sql );
        
        StringBuffer sb = new StringBuffer();
        while ( gDateInMatcher.find() ) {       
            
            String parameterName = gDateInMatcher.group(1);
            String fieldName = gDateInMatcher.group(2);
            
            // Only the request is consulted here, not session or user data, to decide whether the
            // filter applies.
            Object parameterValue = req.getParameter( parameterName );
            
            if ( parameterValue != null && parameterValue.toString().length() != 0 ) {

                String [] val = parameterValue.toString().split(" - ");
                
                // A single value covers one whole day, from 00:00:00 to 23:59:59, and is bound
                // under the original parameter name.
                if (val.length == 1) {
                    gDateInMatcher.appendReplacement(sb, 
                        String.format("( %s >= cast( (CAST( :%s AS VARCHAR(100)) || ' 00:00:00')  AS TIMESTAMP) AND %s <= cast( (CAST( :%s AS VARCHAR(100)) || ' 23:59:59') AS TIMESTAMP) ) ", 
                                fieldName, parameterName, fieldName, parameterName)
                    );                    
                } else {              
                    // A "from - to" value is bound through name_start and name_end. Only the first
                    // two pieces are used. For example, a value of "x - y" binds x as the start
                    // and y as the end of the day range.
                    String replacement = " ( %s >= cast( (CAST( :%s AS VARCHAR(100)) || ' 00:00:00')  AS TIMESTAMP) AND %s <= cast( (CAST( :%s AS VARCHAR(100)) || ' 23:59:59') AS TIMESTAMP) )  ";

                    replacement = String.format( replacement, fieldName, parameterName+"_start", fieldName, parameterName+"_end");                    
                    gDateInMatcher.appendReplacement(sb, replacement);                    
                    predefinedParams.put(parameterName + "_start", val[0]);
                    predefinedParams.put(parameterName + "_end", val[1]);
                }
                
            } else {
                // A missing or empty parameter turns the whole function into an always-true
                // condition, so the filter drops out of the WHERE clause.
                gDateInMatcher.appendReplacement(sb, " 1=1 ");
            }                
        }
        // Each of the seven passes copies the unmatched tail and then rescans the rewritten text
        // for the next function.
        gDateInMatcher.appendTail(sb);
        sql = sb.toString();
        

        
        // The remaining passes share the same regex shape and the same 1=1 fallback. They differ
        // only in the SQL condition they emit.
        Pattern gEqualOrTrue = Pattern.compile( "G_EQUAL_OR_TRUE\\(:([^,()]*),([^()]*(?:\\([^()]*\\)[^()]*)*)\\)" );        
        Matcher gEqualOrTrueMatcher = gEqualOrTrue.matcher( sql );          
        
        sb = new StringBuffer();
        while ( gEqualOrTrueMatcher.find() ) {    
            
            String parameterName = gEqualOrTrueMatcher.group(1);
            String fieldName = gEqualOrTrueMatcher.group(2);
            
            Object parameterValue = req.getParameter( parameterName );          
            if ( parameterValue != null && parameterValue.toString().length() != 0 ) {
                
                // A case-insensitive equality. The COALESCE test repeats the emptiness check on
                // the database side, on the bound value.
                gEqualOrTrueMatcher.appendReplacement(
                        sb, 
                        String.format(" ( COALESCE( CAST(:%s AS VARCHAR(50)), '' ) = '' OR UPPER( %s ) = UPPER ( :%s ) ) ", parameterName, fieldName, parameterName)
                );
            } else {
                gEqualOrTrueMatcher.appendReplacement(sb, " 1=1 ");
            }
        }
        gEqualOrTrueMatcher.appendTail(sb);
        sql = sb.toString();
        
        
        Pattern gLikeOrTrue = Pattern.compile( "G_LIKE_OR_TRUE\\(:([^,()]*),([^()]*(?:\\([^()]*\\)[^()]*)*)\\)" );
        Matcher gLikeOrTrueMatcher = gLikeOrTrue.matcher( sql );
            
        sb = new StringBuffer();
        while ( gLikeOrTrueMatcher.find() ) {              
            
            String parameterName = gLikeOrTrueMatcher.group(1);
            String fieldName = gLikeOrTrueMatcher.group(2);
            
            Object parameterValue = req.getParameter( parameterName );          
            if ( parameterValue != null && parameterValue.toString().length() != 0 ) {
                
                // A case-insensitive substring match. %% in the format string produces a literal %
                // wildcard on each side.
                gLikeOrTrueMatcher.appendReplacement(
                        sb, 
                        String.format(" ( COALESCE( CAST(:%s AS VARCHAR(50)), '' ) = '' OR UPPER( %s ) LIKE '%%' || UPPER( :%s ) || '%%'  ) ", parameterName, fieldName, parameterName)
                );
            } else {
                gLikeOrTrueMatcher.appendReplacement(sb, " 1=1 ");
            }
        }
        gLikeOrTrueMatcher.appendTail(sb);
        sql = sb.toString();
        
        Pattern gGreaterOrTrue = Pattern.compile( "G_GREATER_OR_TRUE\\(:([^,()]*),([^()]*(?:\\([^()]*\\)[^()]*)*)\\)" );
        Matcher gGreaterOrTrueMatcher = gGreaterOrTrue.matcher( sql );
            
        sb = new StringBuffer();
        while ( gGreaterOrTrueMatcher.find() ) {   
            String parameterName = gGreaterOrTrueMatcher.group(1);
            String fieldName = gGreaterOrTrueMatcher.group(2);
            
            Object parameterValue = req.getParameter( parameterName );          
            if ( parameterValue != null && parameterValue.toString().length() != 0 ) {
                // A numeric comparison: the field is compared against the parameter cast to DOUBLE
                // PRECISION, so the bound value must be numeric text.
                gGreaterOrTrueMatcher.appendReplacement(
                        sb, 
                        String.format(" ( COALESCE( CAST(:%s AS VARCHAR(50)), '' ) = '' OR   %s <  CAST(:%s AS DOUBLE PRECISION) )", parameterName, fieldName, parameterName)
                );
            } else {
                gGreaterOrTrueMatcher.appendReplacement(sb, " 1=1 ");
            }        
        }
        gGreaterOrTrueMatcher.appendTail(sb);
        sql = sb.toString();
        

        Pattern gLowerOrTrue = Pattern.compile( "G_LOWER_OR_TRUE\\(:([^,()]*),([^()]*(?:\\([^()]*\\)[^()]*)*)\\)" );
        Matcher gLowerOrTrueMatcher = gLowerOrTrue.matcher( sql );
            
        sb = new StringBuffer();
        while ( gLowerOrTrueMatcher.find() ) {   
            String parameterName = gLowerOrTrueMatcher.group(1);
            String fieldName = gLowerOrTrueMatcher.group(2);
                        
            Object parameterValue = req.getParameter( parameterName );          
            if ( parameterValue != null && parameterValue.toString().length() != 0 ) {
                // The same numeric pattern, with the opposite strict comparison.
                gLowerOrTrueMatcher.appendReplacement(
                        sb, 
                        String.format(" ( COALESCE( CAST(:%s AS VARCHAR(50)), '' ) = '' OR   %s > CAST(:%s AS DOUBLE PRECISION)  )", parameterName, fieldName, parameterName)
                );
            } else {
                gLowerOrTrueMatcher.appendReplacement(sb, " 1=1 ");
            }        
        }
        gLowerOrTrueMatcher.appendTail(sb);
        sql = sb.toString();
        
        
        Pattern gGreaterEqualOrTrue = Pattern.compile( "G_GREATER_EQUAL_OR_TRUE\\(:([^,()]*),([^()]*(?:\\([^()]*\\)[^()]*)*)\\)" );
        Matcher gGreaterEqualOrTrueMatcher = gGreaterEqualOrTrue.matcher( sql );
            
        sb = new StringBuffer();
        while ( gGreaterEqualOrTrueMatcher.find() ) {     
            
            String parameterName = gGreaterEqualOrTrueMatcher.group(1);
            String fieldName = gGreaterEqualOrTrueMatcher.group(2);
                        
            Object parameterValue = req.getParameter( parameterName );          
            if ( parameterValue != null && parameterValue.toString().length() != 0 ) {
                
                // The numeric pattern with a non-strict comparison.
                gGreaterEqualOrTrueMatcher.appendReplacement(
                        sb, 
                        String.format(" ( COALESCE( CAST(:%s AS VARCHAR(50)), '' ) = '' OR   %s <=  CAST(:%s AS DOUBLE PRECISION) )", parameterName, fieldName, parameterName)
                );
            } else {
                gGreaterEqualOrTrueMatcher.appendReplacement(sb, " 1=1 ");
            }
        }
        gGreaterEqualOrTrueMatcher.appendTail(sb);
        sql = sb.toString();
        

        Pattern gLowerEqualOrTrue = Pattern.compile( "G_LOWER_EQUAL_OR_TRUE\\(:([^,()]*),([^()]*(?:\\([^()]*\\)[^()]*)*)\\)" );
        Matcher gLowerEqualOrTrueMatcher = gLowerEqualOrTrue.matcher( sql );
            
        sb = new StringBuffer();
        while ( gLowerEqualOrTrueMatcher.find() ) {     
            
            String parameterName = gLowerEqualOrTrueMatcher.group(1);
            String fieldName = gLowerEqualOrTrueMatcher.group(2);
                        
            Object parameterValue = req.getParameter( parameterName );          
            if ( parameterValue != null && parameterValue.toString().length() != 0 ) {
                // The numeric pattern with the opposite non-strict comparison.
                gLowerEqualOrTrueMatcher.appendReplacement(
                        sb, 
                        String.format(" ( COALESCE( CAST(:%s AS VARCHAR(50)), '' ) = '' OR   %s >= CAST(:%s AS DOUBLE PRECISION)  )", parameterName, fieldName, parameterName)
                );
            } else {
                gLowerEqualOrTrueMatcher.appendReplacement(sb, " 1=1 ");
            }        
        }
        gLowerEqualOrTrueMatcher.appendTail(sb);
        sql = sb.toString();
        

        
        return sql;
    }

    /**
     * The constants match the section names used by setStandardElements, plus COOKIE and XPATH.
     * Matching is case-sensitive.
     */
    private enum ParamPrefix
    {
        GLOBAL,
        CYRRDATE,
        USERINFO,
        HTTP,
        REQUESTINFO,
        COOKIE,
        XPATH;
        /**
         * valueOf throws for an unknown name, and that exception is caught here, so any text that
         * is not an exact constant name gives false.
         */
        static boolean isValidPrefix(final String t) {
            try {
                return ParamPrefix.valueOf(t) != null;
            } catch(Exception ex) {
                // nothing
            }
            return false;
        }
    }
    
    /**
     * Dispatches the part after "__" to the lookup for its prefix. Some lookups return null for
     * unknown names, while others throw.
     */
    private Object getParameterValue(final ParamPrefix prefix, final String name, HttpServletRequest req) throws Exception
    {
        switch ( prefix )
        {
            case GLOBAL:
                return getGlobalParameter(req, name);
            case CYRRDATE:
                return getCurrDate( name );
            case USERINFO:
                return getUserInfoParameter( req, name );
            case HTTP:
                return getHttpParameter( req, name );
            case REQUESTINFO:
                return getRequestInfoParameter( req, name );
            case COOKIE:
                return getCookieParameter( req, name );
            case XPATH:
                return getXPathParameter( req, name );
            default:
                return null;
        }
    }
    private Object getXPathParameter( final HttpServletRequest req, final String name ) throws XPathExpressionException
    {
        // Evaluated against this document as built so far, so it only sees sections and imports
        // added before this query.
        NodeList list = (NodeList)XPathFactory.newInstance().newXPath().compile(name).evaluate(document, XPathConstants.NODESET);
        List<String> ret = new ArrayList<String>();
        for( int i = 0; i < list.getLength(); i++)
        {
            Node node = list.item( i );
            if (node != null) ret.add( node.getTextContent() );
        }
        // Returns the text of every matched node as a list. The list is never null, so an XPATH
        // parameter is always bound, possibly as an empty list.
        return ret;
    }    
    public static Object getCookieParameter( final HttpServletRequest req, final String name )
    {
        // Returns the first cookie whose name matches exactly. Null means no cookies were sent or
        // none matched.
        Cookie[] cookies = req.getCookies();
        if( cookies != null ) {
            for ( Cookie cook: cookies) {        
                if ( cook.getName().equals( name ) ) {
                    return cook.getValue();
                }
            }
        }
        return null;
    }
    private static Object getGlobalParameter( final HttpServletRequest req, final String name )
    {
        final Hashtable<?, ?> p = HttpSessionUtils.getProperties( req.getSession() );
        // With no session properties at all, this yields null, so the caller may then fall back to
        // the HTTP parameter.
        if( p == null ) return null;
        return p.get( name );
    }
    private static String getCurrDate( final String name )
    {
        // "date" is the only accepted name. Any other name throws and aborts the whole import.
        if( "date".equals( name ) ) {
            return dateFormat.format( new Date() );
        }
        throw new RuntimeException( "Недопустимый параметр: " + name );
    }
    private static Object getUserInfoParameter( final HttpServletRequest req, final String name )
    {
        final GUserInfo userInfo = HttpSessionUtils.getUserInfo( req.getSession() );
        // A missing user gives null, but an unknown field name with a user present throws.
        if( userInfo == null ) return null;
    
        if( "user_familyname".equals( name ) ) return userInfo.user_familyname;
        if( "user_firstname".equals( name ) ) return userInfo.user_firstname;
        if( "user_surname".equals( name ) ) return userInfo.user_surname;
        if( "user_id".equals( name ) ) return userInfo.user_id;
        // user_idInt exposes the id in integer form through getIntegerId, while user_id returns
        // the field as it is stored.
        if( "user_idInt".equals( name ) ) return userInfo.getIntegerId();
        if( "user_type".equals( name ) ) return userInfo.user_type;
        if( "roles".equals( name ) ) return userInfo.roles();

        throw new RuntimeException( "Недопустимый параметр: " + name );
    }
    // параметры HTTP задаются квери параметрами
    private static Object getHttpParameter( final HttpServletRequest req, final String name )
    {
        String[] s = req.getParameterValues( name );
        // The shape depends on the count: null for none, a String for one value and the String
        // array for several. For example, a=1&a=2 yields {"1","2"}.
        if( s == null || s.length == 0 ) return null;
        if( s.length == 1 ) return s[0];
        return s;
    }
    private static Object getRequestInfoParameter( final HttpServletRequest req, final String name )
    {
        final RequestInfo reqInfo = RequestInfo.getRequestInfo(req);

        // Without request info this yields null. With request info, an unknown name throws.
        if( reqInfo == null ) return null;
        if ("resourcename".equals(name)) return reqInfo.getResourceName();
        if ("requestpath".equals(name)) return reqInfo.getRequestPath();
        if ("resourcepath".equals(name)) return reqInfo.getResourcePath();

        throw new RuntimeException( "Недопустимый параметр: " + name );
    }

    protected void importJava(final JavaData tmp,
                              final HttpServletRequest req,
                              final GResourceLocator locator) throws Exception
    {
        // создаем обертку для HttpServletRequest
        HttpServletRequestWrapper req1 = new HttpServletRequestWrapper( req );
        // The resource is looked up by the template's class name and must be a Java resource that
        // yields an XMLGenerator. Otherwise a descriptive exception is thrown.
        final GResource r = locator.getResource( tmp.className, req, false );
        if ( r == null ) 
            throw new Exception( "Ресурс \"" + tmp.className + "\" не найден." );
        if( !( r instanceof JavaResource ) ) 
            throw new Exception( "Ресурс \"" + tmp.className + "\" не является JAVA-классом." );
        
        // Class resources provide their object through getHandler, and other Java resources
        // through getObject.
        final Object obj = r instanceof JavaClassResource ? ((JavaClassResource) r).getHandler() : ((JavaResource) r).getObject();
        if ( !(obj instanceof XMLGenerator ) ) 
            throw new Exception( "Неверный объект" );
        final XMLGenerator gen = (XMLGenerator) obj;
        // The element named by the template is attached to the root before the generator runs, so
        // the generator's output lands under it.
        final Node node = document.getDocumentElement().appendChild( document.createElement( tmp.name ) );
        
        // The generator receives the wrapper, which is given the template's params through
        // setParameters, together with the locator.
        req1.setParameters( tmp.params );
        // Deep-imports the root element of the generator's document, since nodes cannot be
        // appended across documents directly.
        node.appendChild( document.importNode( gen.getXML( req1, locator ).getDocumentElement(), true ) );
        importNodes(node, tmp.nodes);
    }

    // данные о получении кэш-доков для type="remote"
    private static class RemoteResource
    {
        /**
         * Cached parsed document together with the time it was last loaded.
         */
        Document doc = null;
        long time = System.currentTimeMillis();
        final String url;

        RemoteResource( final String url )
        {
            // A single leading slash or backslash is dropped before the text is opened as a URL.
            this.url = url.startsWith("/") || url.startsWith("\\") ? url.substring(1) :  url;
        }

        Document getDocument( final long cacheTime ) throws Exception
        {
            final long t = System.currentTimeMillis();

            // Reloads when nothing is cached yet or when the cache is older than cacheTime
            // milliseconds. For example, with cacheTime 60000, the first call more than 60 seconds
            // after a load fetches the document again.
            if( doc == null || t - time > cacheTime )
            {
                doc = loadDocument();
                time = t;
            }
            return doc;
        }

        Document loadDocument() throws Exception
        {
            // The stream is closed in finally even when parsing fails.
            final InputStream s = new URL( url ).openStream();
            try
            {
                return XmlUtils.loadDocument( s );
            }
            finally
            {
                s.close();
            }
        }

        static String key( final String url )
        {
            // The key is prefixed with the class name, so each URL gets one cache entry per
            // servlet context.
            return RemoteResource.class.getName() + ":" + url;
        }

        static RemoteResource getInstance( final ServletContext context, final String url )
        {
            // Without a context there is nowhere to keep the instance, so each call gets a fresh
            // one and caching has no effect.
            if( context == null ) return new RemoteResource( url );

            Object obj = context.getAttribute( key( url ) );
            // An attribute stored under the same key with another type is replaced by a new
            // instance.
            if( obj == null || !( obj instanceof RemoteResource) )
            {
                obj = new RemoteResource( url );
                context.setAttribute( key( url ), obj );
            }
            return (RemoteResource) obj;
        }
    }

    protected void importRemote( final XMLData tmp, final HttpServletRequest req ) throws Exception
    {
        // The named element is appended before loading, so a failed fetch still leaves an element
        // in the output to hold the error details.
        Node node = document.getDocumentElement().appendChild( document.createElement( tmp.name ) );
        RemoteResource res = RemoteResource.getInstance( req.getSession().getServletContext(), tmp.fileName );

        try
        {
            // Any load or parse failure is caught and written into the document as an error
            // element instead of being thrown.
            node.appendChild( document.importNode( res.getDocument( tmp.cacheTime ).getDocumentElement(), true ) );
        }
        catch( Exception ex )
        {
            Element elem = (Element) node.appendChild( document.createElement( "error" ) );
            String m = ex.getMessage();
            if ( m == null ) {
                // Some exceptions carry no message, so fixed text is used to keep the message
                // element non-empty.
                m = "null pointer exception";
            }
            elem.appendChild( document.createElement( "message" ) ).appendChild( document.createTextNode( m ) );
            elem.appendChild( document.createElement( "stack" ) ).appendChild( document.createTextNode( getStackTrace( ex ) ) );
        }
        // Template child nodes are appended whether or not the remote load succeeded.
        importNodes( node, tmp.nodes );
    }

    private String getStackTrace( final Throwable th )
    {
        // Renders the full stack trace of the exception as a string for the error element.
        final StringWriter s = new StringWriter();
        th.printStackTrace( new PrintWriter( s ) );
        return s.toString();
    }

    protected void importXML(
            final XMLData tmp,
            final HttpServletRequest req,
            final GResourceLocator locator ) throws Exception
    {
        // Routes by URL type: local and database sources go to the subclass hooks, remote sources
        // to importRemote. Any other value throws.
        switch( tmp.typeURL )
        {
            case XMLData.URL_LOCAL:     importLocal( tmp );           break;
            case XMLData.URL_REMOTE:     importRemote( tmp, req );        break;
            case XMLData.URL_DATABASE:     importDB( tmp );              break;
            default :   throw new Exception( "unknown url type: " + tmp.typeURL );
        }
    }
}
