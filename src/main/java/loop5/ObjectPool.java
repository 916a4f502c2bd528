/*
 * Keeps an array of pre-built items that callers read by index, with size counting the items in
 * use; reset sets that count back to zero and keeps the objects for reuse. Subclasses override
 * createItem to choose what fills the array.
 */
package loop5;

public class ObjectPool {
  protected int size;
  protected int capacity;
  protected int growSize;
  protected Object[] items;

  public ObjectPool(int size, int growSize) {
    // Any grow step of 10 or less becomes 10, so a pool built with growSize 0 still gains 10 slots
    // per grow.
    if (growSize <= 10) {
      growSize = 10;
    }

    this.size = 0;
    this.capacity = size;
    this.growSize = growSize;

    items = new Object[size];

    for (int i = 0; i < size; i++) {
      items[i] = createItem();
    }
  }  

  public final int getSize() {
    return (this.size);
  }

  public final Object get(int index) {
    return (items[index]);
  }
  
  public void reset() {
    size = 0;
  }

  protected void grow() {
    capacity += growSize;
    Object[] old = items;
    items = new Object[capacity];
    System.arraycopy(old, 0, items, 0, old.length);

    for (int i = 0; i < growSize; i++) {
      items[size + i] = createItem();
    }
  }

  public Object createItem() {
    return new Object();
  }

}
