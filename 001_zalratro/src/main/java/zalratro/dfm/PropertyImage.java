package zalratro.dfm;

import java.util.Vector;

public class PropertyImage {

  private String name;
  private int type = DfmParser.DFM_PROPTYPE_UNKNOWN;
  private String string;
  private double number;
  // элементы множества, списка или коллекции
  private Vector list = new Vector();

  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public int getType() {
    return this.type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public void setValue(String value) {
    this.string = value;
  }

  public void setValue(double value) {
    this.number = value;
  }

  public String getString() {
    return this.string;
  }

  public double getNumber() {
    return this.number;
  }

  public Vector getList() {
    return list;
  }
}
