/*
 * Builds and holds one instance of every local data service behind a lazily created singleton. The
 * constructor makes a single SyncDataManager first and hands it to each service that takes a
 * version service. UserChargeRepository also gets the user repository and CreditExtraManager gets
 * the charge service, so those two are built after their dependencies. The getters only return
 * these final fields, so all callers share the same objects for as long as the singleton lives.
 */
package com.lormevio.accounting.service;

import com.lormevio.accounting.sync2.AccountRemindRepository;
import com.lormevio.accounting.sync2.AutoConfigRepositoryImpl;
import com.lormevio.accounting.sync2.BooksTypeRepository;
import com.lormevio.accounting.sync2.BudgetRepository;
import com.lormevio.accounting.sync2.ChargeImageRepository;
import com.lormevio.accounting.sync2.ChargeQueryRepository;
import com.lormevio.accounting.sync2.CreditExtraManager;
import com.lormevio.accounting.sync2.CreditRepaymentServiceImpl;
import com.lormevio.accounting.sync2.FundAccountRepository;
import com.lormevio.accounting.sync2.LoanOwedManager;
import com.lormevio.accounting.sync2.LocalUserBillRepository;
import com.lormevio.accounting.sync2.LocalUserExtraRepository;
import com.lormevio.accounting.sync2.LocalUserRepository;
import com.lormevio.accounting.sync2.MemberChargeSyncImpl;
import com.lormevio.accounting.sync2.MemberSyncImpl;
import com.lormevio.accounting.sync2.RemindSyncImpl;
import com.lormevio.accounting.sync2.SearchHistoryRepository;
import com.lormevio.accounting.sync2.SyncDataManager;
import com.lormevio.accounting.sync2.TransferRepositoryImpl;
import com.lormevio.accounting.sync2.UserChargeRepository;

/**
 * Hands out the one instance of each local data service. Every repository that stamps versions
 * shares the same SyncVersionService (SyncDataManager).
 */
public class DataManager {

    /**
     * volatile lets getInstance read this field without taking the lock and still see the instance
     * written by the thread that built it.
     */
    private static volatile DataManager instance;

    private final SyncVersionService versionService;
    private final UserRepository userService;
    private final AccountService fundAccountService;
    private final UserChargeService userChargeService;
    private final AutoConfigRepository autoConfigService;
    private final BooksTypeService booksTypeService;
    private final BudgetStore budgetService;
    private final ChargeImageStore chargeImageStore;
    private final ChargeQueryService chargeService;
    private final CreditExtraRepository creditExtraService;
    private final CreditRepaymentService creditRepaymentService;
    private final LoanOwedRepository loanOwedService;
    private final MemberChargeSync memberChargeService;
    private final MemberRepository memberService;
    private final RemindSync remindService;
    private final TransferRepository transferCycleService;
    private final UserBillRepository billService;
    private final UserExtraService userExtraService;
    private final SearchHistoryRepository searchHistoryService;
    private final AccountRemindRepository accountRemindService;

    /**
     * Order matters because each service is a constructor argument and would otherwise be passed
     * as null. versionService must be assigned before every service that receives it, userService
     * before UserChargeRepository, and userChargeService before CreditExtraManager.
     */
    private DataManager() {
        versionService = new SyncDataManager();
        userService = new LocalUserRepository(versionService);
        fundAccountService = new FundAccountRepository(versionService);
        userChargeService = new UserChargeRepository(versionService, userService);
        autoConfigService = new AutoConfigRepositoryImpl(versionService);
        booksTypeService = new BooksTypeRepository(versionService);
        budgetService = new BudgetRepository(versionService);
        // This and the ChargeQueryRepository, LocalUserExtraRepository, SearchHistoryRepository
        // and AccountRemindRepository below are built without arguments, so none of them holds the
        // shared version service.
        chargeImageStore = new ChargeImageRepository();
        chargeService = new ChargeQueryRepository();
        creditExtraService = new CreditExtraManager(versionService, userChargeService);
        creditRepaymentService = new CreditRepaymentServiceImpl(versionService);
        loanOwedService = new LoanOwedManager(versionService);
        memberChargeService = new MemberChargeSyncImpl(versionService);
        memberService = new MemberSyncImpl(versionService);
        remindService = new RemindSyncImpl(versionService);
        transferCycleService = new TransferRepositoryImpl(versionService);
        billService = new LocalUserBillRepository(versionService);
        userExtraService = new LocalUserExtraRepository();
        searchHistoryService = new SearchHistoryRepository();
        accountRemindService = new AccountRemindRepository();
    }

    /**
     * Double-checked locking: the outer null check skips the lock once the instance exists, and
     * the inner check, made under the class lock, stops two threads that both saw null from
     * building two managers. Example: threads A and B both pass the outer check; A takes the lock
     * and builds; B then takes the lock, sees the instance and returns it.
     */
    public static DataManager getInstance() {
        if (instance == null) {
            synchronized (DataManager.class) {
                if (instance == null) {
                    instance = new DataManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the same object that the constructor passed to every versioned repository, so
     * callers work with that shared instance.
     */
    public SyncVersionService getVersionService() {
        return versionService;
    }

    public UserRepository getUserService() {
        return userService;
    }

    public AccountService getFundAccountService() {
        return fundAccountService;
    }

    public UserChargeService getUserChargeService() {
        return userChargeService;
    }

    public AutoConfigRepository getAutoConfigService() {
        return autoConfigService;
    }

    public BooksTypeService getBooksTypeService() {
        return booksTypeService;
    }

    public BudgetStore getBudgetService() {
        return budgetService;
    }

    /**
     * Typed as the interface, so callers depend on ChargeImageStore rather than
     * ChargeImageRepository; the search history and account remind getters below return concrete
     * classes instead.
     */
    public ChargeImageStore getChargeImageStore() {
        return chargeImageStore;
    }

    public ChargeQueryService getChargeService() {
        return chargeService;
    }

    public CreditExtraRepository getCreditExtraService() {
        return creditExtraService;
    }

    public CreditRepaymentService getCreditRepaymentService() {
        return creditRepaymentService;
    }

    public LoanOwedRepository getLoanOwedService() {
        return loanOwedService;
    }

    public MemberChargeSync getMemberChargeService() {
        return memberChargeService;
    }

    public MemberRepository getMemberService() {
        return memberService;
    }

    public RemindSync getRemindService() {
        return remindService;
    }

    public TransferRepository getTransferCycleService() {
        return transferCycleService;
    }

    public UserBillRepository getBillService() {
        return billService;
    }

    public UserExtraService getUserExtraService() {
        return userExtraService;
    }

    public SearchHistoryRepository getSearchHistoryService() {
        return searchHistoryService;
    }

    public AccountRemindRepository getAccountRemindService() {
        return accountRemindService;
    }
}
