/*
 * Returning true makes InViewChecker store the reported visibility.
 */
package ad.view;

public interface InViewListener
{
	public Boolean onInViewChanged( Boolean isInView );
}
