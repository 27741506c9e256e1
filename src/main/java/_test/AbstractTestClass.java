package _test;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basis der manuellen Testprogramme in _test
 */
public abstract class AbstractTestClass {

	/**
	 * The logger is named after the base class, so subclasses log under this category, not their
	 * own.
	 */
	protected static final Logger LOG = LoggerFactory.getLogger(AbstractTestClass.class);
}
