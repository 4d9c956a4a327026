package zalratro.olapserver;

//1-(итого/дет) 2-(до/после)
public class AddInRow {

    /**
     * Constant order matters because the int constructor picks a constant by its ordinal.
     */
    public enum SequationAddIn {

        saAfterDetail, //до итогов
        saBefore, //до группировки справа
        saAfter,  //после группировки справа
        saBoth,  //до/после группировки справа
        saInnerBoth //внутри группировки
    };
    public int count = 0;
    public boolean toTotal = false;
    public SequationAddIn seq;

    public int level;

    public AddInRow() {
    }

    public AddInRow(int count, boolean toTotal, SequationAddIn seq) {
        this.count = count;
        this.toTotal = toTotal;
        this.seq = seq;
    }

    public AddInRow(int count, boolean toTotal, int seq) {
        // 0 maps to saAfterDetail and 4 to saInnerBoth. Any value outside 0..4 throws
        // ArrayIndexOutOfBoundsException.
        this(count, toTotal, SequationAddIn.values()[seq]);
    
    }

}
