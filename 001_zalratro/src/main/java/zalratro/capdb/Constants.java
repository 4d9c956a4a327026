/*
 * Holds the cp1251 charset name and the resource type codes 18 to 25 that Capresource and
 * CapitalJavaCompiler compare against.
 */
package zalratro.capdb;

public interface Constants
{
    String CHARSET = "cp1251";

    /**
     * Типы ресурсов (capresource.resourcetype_id)
     */
    int STATIC_HTML = 18;
    int STATIC_BINARY = 19;

    int DYNAMIC_HTML = 20;
    int DYNAMIC_BINARY = 21;

    int XML = 22;

    int FORM_HANDLER = 23;
    int JAVA_CLASS = 24;
    int WEB_SERVICE = 25;

}
