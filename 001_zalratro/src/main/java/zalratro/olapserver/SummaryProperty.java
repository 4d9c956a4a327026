package zalratro.olapserver;

import java.util.ArrayList;
import java.util.List;

public class SummaryProperty{
    public SummaryProperty(){
    }
    public SummaryProperty(boolean active){
    	this.active = active;
    }
    public boolean active = true;
    //Поле буфера, по которому создается показатель (на вход) Пример $Q_REVENUE
    public String bufFldName; 
    // Наименование в буфере (на выход) Пример Q_REVENUE
    public String summaryFldName;
    /* Номера полей в буфере*/
    public int bufFieldIndex = -1;
    public int bufSummaryFieldIndex = -1;
    // показатель явно задан как константа
    public String constValue = null;
    /**
     * -1 marks an index not yet assigned; IsConstant treats any constFieldIndex of 0 or more as a
     * constant.
     */
    public int constFieldIndex = -1;
    public int summaryIndex = -1;
    public int totalSummaryFldIndex= -1;
    public List<Integer> summaryFldIndexes = new ArrayList<Integer>();
	//Проверка, является ли показатель константой (например 'тест') или полем ( $Q_SUMMA)
	public boolean IsConstant() {
		// bufFldName must be non-null whenever constFieldIndex is negative.
		return ( constFieldIndex>=0 || bufFldName.trim().startsWith("'") );
	}

	//Значение показателя в варианте константы (без кавычек)
    public String getConstantValue() {
    	// Worked out once and cached, so later changes to bufFldName are not seen. "'test'" gives
    	// test; "'abc" gives abc.
    	if ( constValue ==null && IsConstant() ){
    		constValue = bufFldName.trim().substring(1);
    		if ( constValue.endsWith("'") )
    			constValue = constValue.substring(0, constValue.length()-1  );
    	}
		return constValue;
    }
    
    
	@Override
	public String toString(){
		return "{active:"+active+"}";
	}
	public static String getSummaryName(String s){
		// Text before the first "=": "Q=5" gives Q.
		return  s.split("=")[0];
	}
	public static String getSummaryValue(String s){
		// "Q=5" gives 5; "Q" and "Q=" give null, because split drops trailing empty parts; "Q=a=b"
		// gives a.
		String[] v=  s.split("=");
		return v.length>1?v[1]:null;
	}
    
}
