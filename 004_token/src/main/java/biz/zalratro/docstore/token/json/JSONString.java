/*
 * Declares a single method through which an object supplies its own JSON text.
 */
package biz.zalratro.docstore.token.json;

public interface JSONString {
    String toJSONString();
}
