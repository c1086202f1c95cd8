/*
 * The program that the stand-in VM (stubs/hostvm/Model.java) runs, a step at a time; it is not compiled.
 */
public class Demo implements Runnable {
    static int count;
    String name = "demo";
    int[] values = {1, 2, 3};

    public static void main(String[] args) {
        Demo d = new Demo();
        count = d.add(2, 3);
        new Thread(d, "worker").start();
        System.out.println(d.name + count);
    }

    int add(int a, int b) { return a + b; }

    static int twice(int x) { return 2 * x; }

    public void run() {
        throw new IllegalStateException();
    }
}
