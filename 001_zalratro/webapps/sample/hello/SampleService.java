public class SampleService
{
	public String hello(String name)
	{
		return "Hello, " + name;
	}
}
