/*
 * Callbacks that receive a Bill on attach and on detach.
 */
package unnamed;

public interface PaymentListener {
    void onAttach(Bill mainBill);
    void onDetach(Bill mainBill);
}
