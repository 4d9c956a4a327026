/*
 * Node of the parsed tree holding an object's class name, optional object name, order modifier,
 * properties and child nodes. The one-argument constructor records the parent and also appends the
 * new node to the parent's child list, so creating a child attaches it. The getters return the
 * live vectors that the parser fills.
 */
package zalratro.dfm;

import java.util.Vector;

public class ObjectImage {

  private ObjectImage parent;
  private String clsName;
  private String objName;
  private long orderModifier;
  private Vector propertys = new Vector();
  private Vector childs = new Vector();

  ObjectImage() {
    this.parent = null;
  }

  ObjectImage(ObjectImage parent) {
    this.parent = parent;
    parent.childs.add(this);
  }

  public String getClsName() {
    return this.clsName;
  }

  public void setClsName(String clsName) {
    this.clsName = clsName;
  }

  public String getObjName() {
    return this.objName;
  }

  public void setObjName(String objName) {
    this.objName = objName;
  }

  public long getOrderModifier() {
    return orderModifier;
  }

  public void setOrderModifier(long orderModifier) {
    this.orderModifier = orderModifier;
  }

  public ObjectImage getParent() {
    return parent;
  }

  public void setParent(ObjectImage parent) {
    this.parent = parent;
  }

  public Vector getChilds() {
    return childs;
  }

  public Vector getPropertys() {
    return propertys;
  }
}
