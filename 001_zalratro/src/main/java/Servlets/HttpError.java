package Servlets;

/**
 * Ошибка с кодом состояния HTTP для ответа
 */
public class HttpError extends Exception
{
	private static final long serialVersionUID = 1L;

	private final int statusCode;

	public HttpError(int statusCode, String message)
	{
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode()
	{
		return statusCode;
	}
}
