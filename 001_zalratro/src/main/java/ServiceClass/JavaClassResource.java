/*
 * Java class resources cannot be sent to a response directly; they are used through getHandler,
 * which instantiates the configured class and requires it to be an XMLGenerator.
 */
package ServiceClass;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class JavaClassResource extends JavaResource
{
	@Override
	public void writeToResponse(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		throw new Exception("Ресурс не может быть выполнен.");
	}

	public XMLGenerator getHandler() throws Exception
	{
		Object tmp = getObject();
		if (!(tmp instanceof XMLGenerator))
			throw new Exception("Неверный объект");
		return (XMLGenerator) tmp;
	}
}
