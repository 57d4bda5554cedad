// Stand-in for the Z9 platform's class: an object that belongs to an account.
package z9.om;

public interface AccountLinked {
    Account getAccount();
}
